/*
 * Declares the LAN server's login and user endpoints, on the same paths as ApiService and built
 * through the shared retrofit(), so these callbacks also run on the main looper.
 */
package com.programacionymas.myappointments.io

import com.programacionymas.myappointments.io.response.LoginResponse
import com.talnetec.vuelatv.io.response.UserResponse
import com.talnetec.vuelatv.io.send.LoginBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/** The LAN server, tried first. Its base URL is the system property vuelatv.lan.url. */
interface ApiService1 {

    @POST("login")
    fun postLogin(@Body body: LoginBody): Call<LoginResponse>

    @GET("user")
    fun getuser(@Header("Authorization") authHeader: String): Call<UserResponse>

    companion object Factory {
        // The property is read at each create(), which is how Servers.lanSlow redirects clients
        // built later.
        fun create(): ApiService1 =
            retrofit(System.getProperty("vuelatv.lan.url", "http://127.0.0.1:8080/"))
                .create(ApiService1::class.java)
    }
}
