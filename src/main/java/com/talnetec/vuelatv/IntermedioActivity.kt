/*
 * Decides whether a user launched for the "tv2" network may open PlaybackActivity, based on the
 * user record fetched with the stored access token. Results are shown in the mensaje view.
 * checkMembership first queries apiService1. A 3-second delayed runnable on the main looper falls
 * back to apiService when that first call has not reached onResponse. The local flag pos is the
 * only state shared between the first callback and the runnable. Only the fallback path checks the
 * membership date before calling goToPlayback.
 */
package com.talnetec.vuelatv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.talnetec.vuelatv.io.response.UserResponse
import com.talnetec.vuelatv.util.PreferenceHelper
import com.talnetec.vuelatv.util.PreferenceHelper.get
import com.programacionymas.myappointments.io.ApiService
import com.programacionymas.myappointments.io.ApiService1
import com.programacionymas.myappointments.util.toast
import java.text.SimpleDateFormat
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IntermedioActivity : AppCompatActivity() {
    //vista
    lateinit var  mensaje : TextView

    //ApiService
    internal val apiService : ApiService by lazy { ApiService.create() }
    private val apiService1 : ApiService1 by lazy { ApiService1.Factory.create() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intermedio)

        mensaje = findViewById(R.id.mensaje)

        //realizamos una lectura del valor capturado en el bundle para determinar si se apunto a red 1 o red 2
        var parametros = getIntent().extras
        // With no extras, or any "red" value other than "tv2", no request is made and the screen
        // just shows its layout.
        parametros?.let {
            val valor = it.getString("red")
            //inicadores de lectura
            Log.d("ema", "valorrrrrrrrrrr" + valor)
            // valor is nullable, and toString turns a missing value into "null", which also fails
            // this test.
            if(valor.toString()=="tv2"){

                checkMembership()
            }


        }
    }

    //realizamos el proceso de validar su membresia
    private fun checkMembership(){
        val preferences = PreferenceHelper.defaultPrefs(this)
        // Read from the default preferences under "access" and sent as a Bearer authorization
        // header to both services.
        val access: String = preferences["access", ""]
        // Stays "nada" until the first callback reaches onResponse; the delayed runnable reads it
        // to decide whether to fall back.
        var pos : String="nada"
        // Declared var so the runnable can swap in the fallback call after cancelling this one.
        var userCall: Call<UserResponse> = apiService1.getuser("Bearer " + access)
        userCall.enqueue(object : Callback<UserResponse> {
            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
            }
            override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>)
            {pos="lan"
                Log.i("rpta",response.body().toString())
                if(response.isSuccessful){
                    val userResponse = response.body()
                    if (userResponse == null){
                        toast("Error interno")
                        return
                    }
                    // A non-null body from apiService1 goes straight to playback without the date
                    // check used for apiService.
                    goToPlayback()

                }else{
                    Log.i("body",response.body().toString())
                }

            }
        })
        // After 3 seconds, retry with apiService unless the first call has already reached
        // onResponse. A failed or still-pending first call leaves pos as "nada", so this fallback
        // runs; a still-pending one is cancelled, so its late answer opens nothing.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                Log.d("ema", "salida" + pos)
                if(pos!="lan"){
                    Log.d("ema", "entreeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee" )
                    userCall.cancel()
                    // Only replaces the local reference; the first call was cancelled on the line
                    // above.
                    userCall= apiService.getuser("Bearer " + access)

                    userCall.enqueue(object : Callback<UserResponse> {
                        override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                            // A network failure of the fallback ends with this toast; no further
                            // retry is scheduled.
                            toast("Intente nuevamente")
                        }
                        override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>)
                        {

                            Log.i("rpta",response.body().toString())
                            if(response.isSuccessful){
                                val userResponse = response.body()
                                if (userResponse == null){
                                    toast("Error interno")
                                    return
                                }
                                // No activation date counts as no membership: the message is shown
                                // and playback is not opened.
                                if(userResponse.data.activate==null){
                                    mensaje.text="No cuenta con una memebresía"
                                    return
                                }
                                // Formatting today and parsing it back drops the time of day, so
                                // hoy is today at midnight and compares whole days with membresia.
                                val sdf = SimpleDateFormat("yyyy-MM-dd")
                                val currentDate = sdf.format(Date())
                                val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                                val hoy: Date = dateFormat.parse(currentDate)
                                // parse reads the leading yyyy-MM-dd from the text of activate.
                                val membresia: Date = dateFormat.parse(userResponse.data.activate.toString())
                                // Playback opens when the activation date is today or later. If
                                // activate is tomorrow, hoy is before it and the user is welcomed;
                                // if it was yesterday, hoy is after it and only the renew message
                                // appears. Exactly one of these three checks matches.
                                if (hoy.before(membresia)) {
                                    mensaje.text="Bienvenido"
                                    goToPlayback()
                                    System.out.println("si tiene activo su membresìa")
                                }
                                if (hoy.after(membresia)) {
                                    mensaje.text="Renueve su membresía"
                                    System.out.println("no tiene activo su memebresia")
                                }
                                // Date equality compares milliseconds, which match here because
                                // both sides are midnight of the same day.
                                if (hoy == membresia) {
                                    mensaje.text="Bienvenido"
                                    goToPlayback()
                                    System.out.println("activo")
                                }
                            }else{
                                Log.i("body",response.body().toString())
                            }

                        }
                    })
                }

            }
        }, 3000) // retraso 3 segundos

    }
    private fun goToPlayback(isUserInput: Boolean = false) {

        // Passes "red" = "tv2" on to PlaybackActivity; this activity is not finished, so it stays
        // under the player in the back stack.
        val intent = Intent(this, PlaybackActivity::class.java)
        intent.putExtra("red","tv2")

        // Ejecuta el Intent
        startActivity(intent)

    }
}
