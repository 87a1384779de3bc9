/*
 * A login screen that sends the typed email and password to one login service and, if that service
 * has not answered within 3 seconds, sends them again to a second service. If the saved "access"
 * value contains a dot, the form is skipped. A local `error` flag and a reassignable `call` carry
 * state from the first callback into the delayed fallback check. A recognised success saves the
 * returned access value and leaves the screen: a success from the first service opens playback,
 * and a success from the fallback opens the membership check. Back must be pressed twice to exit.
 */
package com.talnetec.vuelatv

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.talnetec.vuelatv.io.send.LoginBody
import com.talnetec.vuelatv.util.PreferenceHelper
import com.talnetec.vuelatv.util.PreferenceHelper.get
import com.talnetec.vuelatv.util.PreferenceHelper.set
import com.programacionymas.myappointments.io.ApiService
import com.programacionymas.myappointments.io.ApiService1
import com.programacionymas.myappointments.io.response.LoginResponse
import com.programacionymas.myappointments.util.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity2 : AppCompatActivity() {
    //vars
    lateinit var etEmail: EditText
    lateinit var etPassword: EditText
    lateinit var btnLogin: Button
    lateinit var btnCrear: Button
    lateinit var btnRecuperar: Button
    /**
     * Queried first on every login attempt. `apiService` is only used by the delayed fallback.
     * Both clients are built lazily, on first use.
     */
    private val apiService1 by lazy { ApiService1.create() }
    internal val apiService by lazy { ApiService.create() }
    //exit
    private val snackBar by lazy {
        // Built on the first back press. Its visibility in onBackPressed is the window for a
        // second press.
        Snackbar.make(findViewById(R.id.mainLayout), "Presione dos veces", Snackbar.LENGTH_SHORT)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)

        //Referencias a variables
        btnLogin = findViewById(R.id.btnLogin)
        btnCrear = findViewById(R.id.butonCrear)
        btnRecuperar = findViewById(R.id.butonRecuperar)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)


        val pref = PreferenceHelper.defaultPrefs(this) //Referencia a las preferencias...

        // A missing value reads as empty and so shows the form. With a dotted value,
        // goToMembershipCheck finishes this activity, but onCreate still goes on to wire up the
        // listeners below.
        if (pref.get("access", "").contains(".")) {
            goToMembershipCheck()
        }

        btnLogin.setOnClickListener {
            performLogin()
        }
        // Focus is shown only by colour: gray while focused, and back to its own resting colour
        // when not. That is black here and transparent for the other two buttons.
        btnLogin.setOnFocusChangeListener{v,hasFocus->
            if(hasFocus){
                btnLogin.setBackgroundColor(Color.parseColor("#8e8c8c"));
            }else{
                btnLogin.setBackgroundColor(Color.parseColor("#000000"));
            }
        }

        btnCrear.setOnClickListener{
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
        }
        btnCrear.setOnFocusChangeListener{v,hasFocus->
            if(hasFocus){
                btnCrear.setBackgroundColor(Color.parseColor("#8e8c8c"));
            }else{
                btnCrear.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        btnRecuperar.setOnClickListener{
            val intent = Intent(this, RecuperarcuentaActivity::class.java)
            startActivity(intent)
        }
        btnRecuperar.setOnFocusChangeListener{v,hasFocus->
            if(hasFocus){
                btnRecuperar.setBackgroundColor(Color.parseColor("#8e8c8c"));
            }else{
                btnRecuperar.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private fun performLogin() {
        val email = etEmail.text.toString()
        val password = etPassword.text.toString()

        // Trimming is used only for this check; the untrimmed text is what gets sent. Fields that
        // hold only spaces fall through to the empty-credentials toast.
        if (email.trim().isNotEmpty() && password.trim().isNotEmpty()) {

            // Restored to "INGRESAR" when a server answers with a non-2xx status or the fallback
            // call fails.
            btnLogin.text = "Ingresando  ..."

            // Shared between the first callback and the delayed runnable. Only the first call's
            // onResponse changes it to "lan", and that is the only value that stops the fallback.
            var error = "nada"

            var call = apiService1.postLogin(
                LoginBody(
                    email, password
                )
            )
            call.enqueue(object : Callback<LoginResponse?> {
                // Only prints, and leaves the button reading "Ingresando  ...". Recovery is left
                // to the fallback check 3 s later, which sees the flag unchanged.
                override fun onFailure(call: Call<LoginResponse?>, t: Throwable) {
                    print(t.localizedMessage)
                }

                override fun onResponse(
                    call: Call<LoginResponse?>,
                    response: Response<LoginResponse?>
                ) {
                    // This is set before the status is checked. A non-2xx answer within 3 s still
                    // counts as an answer, so the fallback never runs.
                    error = "lan"
                    Log.i("rpta", response.body().toString())
                    if (response.isSuccessful) {
                        val loginResponse = response.body()
                        if (loginResponse == null) {
                            toast(this@MainActivity2, getString(R.string.error_login_response))

                        } else {
                            // Success is decided by this exact message text. A 2xx answer with any
                            // other message, or with a null body, shows a toast but leaves the
                            // button reading "Ingresando  ...".
                            if (loginResponse.message == "Usuario correcto") {
                                createSessionPreference(loginResponse.access)
                                toast(
                                    this@MainActivity2,
                                    getString(R.string.welcome_name, loginResponse.data.first_name)
                                )
                                toast(
                                    this@MainActivity2,
                                    loginResponse.data.first_name
                                )
                                // Opens playback without finishing this activity, so this screen
                                // stays in the back stack, unlike the fallback path.
                                goToPlayback()
                            } else {
                                toast(
                                    this@MainActivity2,
                                    getString(R.string.error_invalid_credentials)
                                )
                            }
                        }
                    } else {
                        toast(this@MainActivity2, "...")
                        btnLogin.text = "INGRESAR"
                    }
                }

            })
            Log.d("ema", "termineeeeeeeeeeeee")
            // Si la primera API no respondió en 3 s, se reintenta con la otra
            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                override fun run() {
                    Log.d("ema", "salida" + error)
                    // The fallback runs when the primary has not reached onResponse within 3000
                    // ms, including when its onFailure already fired. A primary call still
                    // pending is cancelled, so its late answer neither logs in nor navigates.
                    if (error != "lan") {
                        Log.d("ema", "entreeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee")
                        call.cancel()
                        // From here on `call` refers to the fallback request, which is the one the
                        // callbacks below receive.
                        call = apiService.postLogin(
                            LoginBody(
                                email, password
                            )
                        )
                        call.enqueue(object : Callback<LoginResponse?> {
                            override fun onFailure(call: Call<LoginResponse?>, t: Throwable) {
                                // A failure here is final: the button text is restored and there
                                // is no further retry.
                                toast(this@MainActivity2, "...")
                                btnLogin.text = "INGRESAR"
                                print(t.localizedMessage)
                                if (t.localizedMessage != null) {
                                    error = t.localizedMessage
                                }
                            }

                            override fun onResponse(
                                call: Call<LoginResponse?>,
                                response: Response<LoginResponse?>
                            ) {
                                Log.i("rpta", response.body().toString())
                                if (response.isSuccessful) {
                                    val loginResponse = response.body()
                                    if (loginResponse == null) {
                                        toast(
                                            this@MainActivity2,
                                            getString(R.string.error_login_response)
                                        )

                                    } else {
                                        if (loginResponse.message == "Usuario correcto") {
                                            createSessionPreference(loginResponse.access)
                                            toast(
                                                this@MainActivity2,
                                                getString(
                                                    R.string.welcome_name,
                                                    loginResponse.data.first_name
                                                )
                                            )
                                            toast(
                                                this@MainActivity2,
                                                loginResponse.data.first_name
                                            )
                                            // Passing true adds the "store_token" extra and
                                            // finishes this activity.
                                            goToMembershipCheck(true)
                                        } else {
                                            toast(
                                                this@MainActivity2,
                                                getString(R.string.error_invalid_credentials)
                                            )
                                        }
                                    }
                                } else {
                                    toast(this@MainActivity2, "...")
                                    btnLogin.text = "INGRESAR"
                                }
                            }

                        })
                    }
                }
            }, 3000)


        } else {
            toast(this, getString(R.string.error_empty_credentials))
        }
    }

    /**
     * Saved under the same "access" key that onCreate checks for a dot, so a dotted value lets the
     * next launch skip the form.
     */
    internal fun createSessionPreference(access: String) {
        val pref = PreferenceHelper.defaultPrefs(this)
        pref["access"] = access
    }

    /**
     * Adds the extra "red" with value "tv2", and "store_token" only after a fallback login.
     * finish() takes this screen off the back stack, so Back from the next screen does not return
     * here.
     */
    internal fun goToMembershipCheck(isUserInput: Boolean = false) {
        val intent = Intent(this, IntermedioActivity::class.java)
        intent.putExtra("red", "tv2")
        if (isUserInput) {
            intent.putExtra("store_token", true)
        }
        startActivity(intent)
        finish()
    }

    private fun goToPlayback(isUserInput: Boolean = false) {
        // Tags the launch with "red" set to "tv1", where goToMembershipCheck uses "tv2".
        val intent = Intent(this, PlaybackActivity::class.java)
        intent.putExtra("red","tv1")
        startActivity(intent)
    }

    /**
     * The first press only shows the snackbar. A second press while it is still visible
     * (LENGTH_SHORT) runs the default back action.
     */
    override fun onBackPressed() {
        if (snackBar.isShown) {
            super.onBackPressed()
        } else {
            snackBar.show()
        }
    }
}
