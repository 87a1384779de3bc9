/*
 * Checks the three fields, then posts them to the internet server's register endpoint. A success
 * status shows the server's message and finishes, which returns to the screen that opened this
 * one. Any other status shows "Error " plus the code and keeps the form open; a failed request
 * asks to try again.
 */
package com.talnetec.vuelatv

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.talnetec.vuelatv.io.send.RegisterBody
import com.programacionymas.myappointments.io.ApiService
import com.programacionymas.myappointments.io.response.SimpleResponse
import com.programacionymas.myappointments.util.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Creates an account on the internet server, then returns to the login screen. */
class RegisterActivity : AppCompatActivity() {
    lateinit var etName: EditText
    lateinit var etEmail: EditText
    lateinit var etPassword: EditText
    lateinit var btnRegister: Button

    private val apiService by lazy { ApiService.create() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        etName = findViewById(R.id.etName)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        btnRegister = findViewById(R.id.btnRegister)

        btnRegister.setOnClickListener {
            performRegister()
        }
    }

    private fun performRegister() {
        val name = etName.text.toString()
        val email = etEmail.text.toString()
        val password = etPassword.text.toString()

        // Blankness is tested after trim, so "   " is rejected here before any request. The values
        // sent still keep their spaces.
        if (name.trim().isEmpty() || email.trim().isEmpty() || password.trim().isEmpty()) {
            toast(this, getString(R.string.error_empty_credentials))
            return
        }
        // RegisterBody sends the name as first_name.
        apiService.postRegister(RegisterBody(name, email, password)).enqueue(object : Callback<SimpleResponse> {
            override fun onFailure(call: Call<SimpleResponse>, t: Throwable) {
                toast(this@RegisterActivity, "Intente nuevamente")
            }

            override fun onResponse(call: Call<SimpleResponse>, response: Response<SimpleResponse>) {
                if (response.isSuccessful) {
                    toast(this@RegisterActivity, response.body()?.message ?: "")
                    // finish() runs only on success; AccountTest waits on isFinishing as the sign
                    // of a created account.
                    finish()
                } else {
                    // A taken email, answered with 409 in the tests, shows "Error 409" and leaves
                    // the form open.
                    toast(this@RegisterActivity, "Error " + response.code())
                }
            }
        })
    }
}
