package com.talnetec.vuelatv

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.talnetec.vuelatv.io.response.MovieResponse
import com.talnetec.vuelatv.model.Movies
import com.talnetec.vuelatv.util.PreferenceHelper
import com.talnetec.vuelatv.util.PreferenceHelper.get
import com.programacionymas.myappointments.io.ApiService
import com.programacionymas.myappointments.util.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The channel menu that PlaybackActivity opens: every channel under "Todos" and again under its
 * category. A pick plays it with the "Movie" and "CAT" extras.
 */
class MainActivity : AppCompatActivity() {
    lateinit var lista: ListView

    /**
     * Built on first use in onCreate; after that, this activity's base URL stays fixed.
     */
    private val apiService by lazy { ApiService.create() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        lista = findViewById(R.id.lista)

        val access: String = PreferenceHelper.defaultPrefs(this)["access", ""]
        apiService.getMoviescat("0", "Bearer $access").enqueue(object : Callback<MovieResponse> {
            override fun onFailure(call: Call<MovieResponse>, t: Throwable) {
                toast("Intente nuevamente")
            }

            override fun onResponse(call: Call<MovieResponse>, response: Response<MovieResponse>) {
                // A null body, as on an error status, leaves the list empty and shows no toast.
                val channels = response.body()?.channels ?: return
                // Pairs of row name and channel, in the order shown.
                val rows: List<Pair<String, Movies>> = channels.map { "Todos" to it } +
                        channels.groupBy { it.category!!.name }.flatMap { (name, list) -> list.map { name to it } }
                lista.adapter = ArrayAdapter(
                    this@MainActivity,
                    android.R.layout.simple_list_item_1,
                    rows.map { it.first + " / " + it.second.number + " " + it.second.title }
                )
                lista.setOnItemClickListener { _, _, position, _ ->
                    val intent = Intent(this@MainActivity, PlaybackActivity::class.java)
                    intent.putExtra("Movie", rows[position].second)
                    intent.putExtra("CAT", rows[position].first)
                    startActivity(intent)
                }
            }
        })
    }
}
