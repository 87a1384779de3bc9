/*
 * On each click, sends the typed email to the internet server's recover endpoint and toasts the
 * outcome. A success status shows the server's message, any other status shows "Error " plus the
 * code, and a failed request asks to try again. Nothing is checked first, so a blank email is sent
 * too.
 */
package com.talnetec.vuelatv

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.talnetec.vuelatv.io.send.RecoverBody
import com.programacionymas.myappointments.io.ApiService
import com.programacionymas.myappointments.io.response.SimpleResponse
import com.programacionymas.myappointments.util.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Asks the internet server to recover the account of an email and shows its answer. */
class RecuperarcuentaActivity : AppCompatActivity() {
    lateinit var etEmail: EditText
    lateinit var btnRecuperar: Button

    private val apiService by lazy { ApiService.create() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recuperarcuenta)

        etEmail = findViewById(R.id.etEmail)
        btnRecuperar = findViewById(R.id.btnRecuperar)

        btnRecuperar.setOnClickListener {
            apiService.postRecover(RecoverBody(etEmail.text.toString())).enqueue(object : Callback<SimpleResponse> {
                override fun onFailure(call: Call<SimpleResponse>, t: Throwable) {
                    // Runs on the main looper, as onResponse does, because retrofit() posts
                    // callbacks there.
                    toast(this@RecuperarcuentaActivity, "Intente nuevamente")
                }

                override fun onResponse(call: Call<SimpleResponse>, response: Response<SimpleResponse>) {
                    if (response.isSuccessful) {
                        // A missing body gives an empty toast.
                        toast(this@RecuperarcuentaActivity, response.body()?.message ?: "")
                    } else {
                        // A 404, for example, shows "Error 404".
                        toast(this@RecuperarcuentaActivity, "Error " + response.code())
                    }
                }
            })
        }
    }
}
