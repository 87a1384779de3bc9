/*
 * Declares the internet server's endpoints and builds its client, and ApiService1's, through
 * retrofit(), which reads JSON with Gson and posts every enqueued callback to the main looper.
 * Paths are relative, so they resolve under whatever base URL the system property holds when
 * create() runs. Calls that need a session take the token in an Authorization header, which
 * callers fill as "Bearer " plus the stored access value.
 */
package com.programacionymas.myappointments.io

import android.os.Handler
import android.os.Looper
import com.programacionymas.myappointments.io.response.LoginResponse
import com.programacionymas.myappointments.io.response.SimpleResponse
import com.talnetec.vuelatv.io.response.MovieResponse
import com.talnetec.vuelatv.io.response.UserResponse
import com.talnetec.vuelatv.io.send.LoginBody
import com.talnetec.vuelatv.io.send.RecoverBody
import com.talnetec.vuelatv.io.send.RegisterBody
import com.talnetec.vuelatv.io.send.TrackBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * The internet server: the login fallback, the membership date, the channels and the view reports.
 * Its base URL is the system property vuelatv.api.url.
 */
interface ApiService {

    /**
     * Needs no token; the access value it returns is what the headers below carry.
     */
    @POST("login")
    fun postLogin(@Body body: LoginBody): Call<LoginResponse>

    @GET("user")
    fun getuser(@Header("Authorization") authHeader: String): Call<UserResponse>

    /** category "0" gives every channel, any other id that category's channels. */
    @GET("channels/{category}")
    fun getMoviescat(
        @Path("category") category: String,
        @Header("Authorization") authHeader: String
    ): Call<MovieResponse>

    /**
     * The only call here with both a token header and a JSON body.
     */
    @PUT("track")
    fun puttrack(@Header("Authorization") authHeader: String, @Body body: TrackBody): Call<SimpleResponse>

    @POST("register")
    fun postRegister(@Body body: RegisterBody): Call<SimpleResponse>

    @POST("recover")
    fun postRecover(@Body body: RecoverBody): Call<SimpleResponse>

    companion object Factory {
        // Reads the property on every call, so a changed URL reaches only clients built
        // afterwards; Retrofit refuses a base URL without a trailing "/".
        fun create(): ApiService =
            retrofit(System.getProperty("vuelatv.api.url", "http://127.0.0.1:8081/"))
                .create(ApiService::class.java)
    }
}

/** Callbacks run on the main thread, as Retrofit does on a device. */
internal fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
    .baseUrl(baseUrl)
    .addConverterFactory(GsonConverterFactory.create())
    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
    .build()
