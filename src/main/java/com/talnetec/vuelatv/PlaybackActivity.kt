/*
 * Plays a list of channels full-screen in a VideoView and lets the remote's D-pad step up and down
 * through that list. onCreate binds the views, and onStart calls loadRows when the launching
 * intent carries extras. loadRows fetches the channel list, starts the chosen channel and installs
 * a key listener that switches channels. Each switch calls vista to report the view to the server
 * and restarts a four-second CountDownTimer that shows an info banner. The fields list, idlist and
 * yourCountDownTimer carry the channel list, the playing index and the active banner timer between
 * the network callbacks, the timers and the key listener.
 */
package com.talnetec.vuelatv

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.talnetec.vuelatv.io.response.MovieResponse
import com.talnetec.vuelatv.io.send.TrackBody
import com.talnetec.vuelatv.model.Movies
import com.talnetec.vuelatv.util.PreferenceHelper
import com.talnetec.vuelatv.util.PreferenceHelper.get
import com.programacionymas.myappointments.io.ApiService
import com.programacionymas.myappointments.io.response.SimpleResponse
import com.programacionymas.myappointments.util.toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds all playback state in mutable fields, because the Retrofit callbacks, the timers and the
 * key listener all run later on the main thread and must share it.
 */
class PlaybackActivity: FragmentActivity() {
    var videoView: VideoView? = null
    var mediaController: MediaController? = null
    var channelImageView: ImageView? = null
    var canal: TextView? = null
    var canal2: TextView? = null
    var linear: LinearLayout? = null
    /**
     * Keeps the most recent timer. Up/down switches cancel the old timer before replacing it. The
     * BACK and MENU timers replace the reference without cancelling, so an earlier banner timer
     * can still finish on its own.
     */
    var yourCountDownTimer: CountDownTimer? = null
    /**
     * Index into list of the channel now playing. The bounds checks before each step keep it
     * within 0 to list.size-1 once a list is loaded.
     */
    var idlist:Int?=0
    /**
     * Null until the first successful response, and replaced by each later one. The key listener
     * reads it with !!, so it is only installed after this is set.
     */
    var list: List<Movies>? = null

    /**
     * Created on first use, which is the first loadRows or vista call, so no client is built if
     * neither runs.
     */
    private val apiService by lazy {
        ApiService.Factory.create()
    }

    /**
     * Lazy because it needs the activity as a context. The "access" token read from it authorizes
     * both requests.
     */
    private val preferences by lazy {
        PreferenceHelper.defaultPrefs(this)
    }

    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        setContentView(R.layout.activity_video)
        // Every later use of these views goes through !!, so the layout must contain each of these
        // ids.
        videoView = findViewById(R.id.video_view)

        linear=findViewById(R.id.detalle)
        canal=findViewById(R.id.canal)
        canal2=findViewById(R.id.canal2)
        channelImageView = findViewById(R.id.myOfferImage)
    }

    /**
     * Only delegates. While the VideoView has focus, its key listener sees BACK first and consumes
     * it.
     */
    public override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Runs on every start, including a return from MainActivity, so the list is fetched again.
     * Each fetch installs a new key listener and starts a new banner timer.
     */
    override fun onStart() {
        super.onStart()

        val parametros = getIntent().getExtras()
        if (parametros != null) {

            // datos is only logged. A missing "red" extra gives null, which toString turns into
            // the text "null".
            val datos:String = parametros.getString("red").toString()
            Log.d("ema","valorrrrrrrrrrr"+datos +"")
            loadRows()
        }
    }

    /**
     * Fetches the channel list and starts playback. With a "Movie" extra it plays that movie
     * within its category. Without one it plays the first channel of the full list. On request
     * failure or an error status nothing plays, no key listener is set, and a toast says so.
     */
    private fun loadRows() {
        // A missing "Movie" extra yields null and selects the full-list branch below. An extra of
        // another type makes the cast throw.
        val video: Movies? = intent.getSerializableExtra("Movie") as Movies?
        val categ: String? = intent.getSerializableExtra("CAT") as String?
        MediaController(this)
        val access = preferences["access", ""]
        // Captured by the listener and the timers. "si" enables channel switching; "no" is set
        // during banner ticks and the short BACK/MENU lockouts. For example, after an up press the
        // new timer's first tick sets "no", so further presses skip switching until onFinish about
        // four seconds later.
        var cambiar="si"
        if (video != null) {
            var cate="0"
            if(categ=="Todos"){
                cate="0"
            }else{
                cate=video.category!!.id.toString()
            }
            // With no stored token the header becomes "Bearer " followed by the empty default.
            val call = apiService.getMoviescat(cate,"Bearer $access")
            call.enqueue(object : Callback<MovieResponse> {
                override fun onFailure(call: Call<MovieResponse>, t: Throwable) {
                    toast("Intente nuevamente")
                }

                override fun onResponse(
                    call: Call<MovieResponse>,
                    response: Response<MovieResponse>
                ) {
                    if (response.isSuccessful) {

                        // A successful response with an empty body makes this !! throw inside the
                        // callback.
                        val movieResponse = response.body()!!
                        list=movieResponse.channels
                        Log.i("segundooooooo",video.id.toString())
                        Log.i("tercerooo",list.toString())

                        // Plays the passed movie itself, not a list entry, so it starts even if
                        // the title search below finds no match.
                        val uri = Uri.parse(video.videoUrl.toString())
                        videoView!!.setVideoURI(uri)
                        videoView!!.setMediaController(null)
                        videoView!!.requestFocus()
                        videoView!!.start()
                        vista(video.id.toString())

                        //countdown timer
                        yourCountDownTimer = object : CountDownTimer(4000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                // Appends the segment at index 6 of cardImageUrl split on "/" to a
                                // fixed image base. A URL with fewer than seven segments makes the
                                // index throw. Glide loads the image again on every tick.
                                val url="https://tv2.media-host.example/media/images/channel/"+video.cardImageUrl.split("/")[6]
                                canal?.setText(video.number+" "+video.title)
                                canal2?.setText(video.category!!.name+" / "+video.description)
                                Glide.with(videoView!!).load(url)
                                    .placeholder(R.drawable.ic_launcher_background)
                                    .error(R.drawable.ic_launcher_background)
                                    .into(channelImageView!!)
                                linear!!.visibility=View.VISIBLE
                            }
                            override fun onFinish() {
                                linear!!.visibility=View.GONE
                            }
                        }.start()
                        // A linear scan matching by title that keeps the last match. For titles
                        // [A, B, A] and video A, idlist ends at 2. With no match, idlist keeps its
                        // earlier value.
                        for (l in list!!.indices) {
                            if(list!![l].title==video.title){
                                idlist=l
                            }
                        }
                        // Returning false passes the key on to the system, as the volume keys do.
                        // Returning true consumes it.
                        videoView!!.setOnKeyListener { v, keyCode, event ->
                            if(cambiar=="si"){
                                when (keyCode) {
                                    KeyEvent.KEYCODE_VOLUME_DOWN -> {
                                        return@setOnKeyListener false
                                    }
                                    KeyEvent.KEYCODE_VOLUME_UP -> {
                                        return@setOnKeyListener false
                                    }
                                    KeyEvent.KEYCODE_VOLUME_MUTE -> {
                                        return@setOnKeyListener false
                                    }
                                    else -> {
                                        // Key-up and repeat-free events are consumed here, so one
                                        // press switches at most once.
                                        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener true
                                        else {
                                            // Moves toward the list's end. With 5 channels and
                                            // idlist 3 it goes to 4. At 4 the test 4 < 4 fails,
                                            // and the key falls to the bottom branch, where it is
                                            // consumed.
                                            if(keyCode==KeyEvent.KEYCODE_DPAD_UP && idlist!! <list!!.size-1){
                                                idlist=idlist!! + 1
                                                videoView!!.setVideoURI(Uri.parse(list!![idlist!!].videoUrl))
                                                vista(list!![idlist!!].id.toString())
                                                //countdown timer
                                                yourCountDownTimer?.cancel()
                                                yourCountDownTimer = object : CountDownTimer(4000, 1000) {
                                                    override fun onTick(millisUntilFinished: Long) {
                                                        val url="https://tv2.media-host.example/media/images/channel/"+list!![idlist!!].cardImageUrl.split("/")[6]
                                                        canal?.setText(list!![idlist!!].number+" "+list!![idlist!!].title)
                                                        canal2?.setText(list!![idlist!!].category!!.name+" / "+list!![idlist!!].description)
                                                        Glide.with(videoView!!).load(url)
                                                            .placeholder(R.drawable.ic_launcher_background)
                                                            .error(R.drawable.ic_launcher_background)
                                                            .into(channelImageView!!)
                                                        linear!!.visibility=View.VISIBLE
                                                        // Set on every tick, so up/down presses are ignored
                                                        // while the banner is visible. onFinish re-enables
                                                        // them.
                                                        cambiar="no"
                                                    }
                                                    override fun onFinish() {
                                                        linear!!.visibility=View.GONE
                                                        cambiar="si"
                                                    }
                                                }.start()
                                                return@setOnKeyListener true
                                            }
                                            // Moves toward the list's start and stops at index 0.
                                            if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN && idlist!!>0){
                                                idlist=idlist!! - 1
                                                videoView!!.setVideoURI(Uri.parse(list!![idlist!!].videoUrl))
                                                vista(list!![idlist!!].id.toString())
                                                //countdown timer
                                                yourCountDownTimer?.cancel()
                                                yourCountDownTimer = object : CountDownTimer(4000, 1000) {
                                                    override fun onTick(millisUntilFinished: Long) {
                                                        val url="https://tv2.media-host.example/media/images/channel/"+list!![idlist!!].cardImageUrl.split("/")[6]
                                                        canal?.setText(  list!![idlist!!].number+" "+list!![idlist!!].title)
                                                        canal2?.setText(list!![idlist!!].category!!.name+" / "+list!![idlist!!].description)
                                                        Glide.with(videoView!!).load(url)
                                                            .placeholder(R.drawable.ic_launcher_background)
                                                            .error(R.drawable.ic_launcher_background)
                                                            .into(channelImageView!!)
                                                        linear!!.visibility=View.VISIBLE
                                                        cambiar="no"
                                                    }
                                                    override fun onFinish() {
                                                        linear!!.visibility=View.GONE
                                                        cambiar="si"
                                                    }
                                                }.start()
                                                return@setOnKeyListener true
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached when no branch above returned. While cambiar is "no", both
                            // the down and up events of a key reach here, so MENU and BACK act on
                            // the down event only, and every other key is consumed.
                            if(keyCode==KeyEvent.KEYCODE_MENU && event.action==KeyEvent.ACTION_DOWN){
                                // Starts MainActivity without finishing this activity, so this one
                                // stays on the back stack and onStart runs again on return.
                                val intent = Intent(this@PlaybackActivity, MainActivity::class.java)
                                startActivity(intent)
                                true
                            }else if(keyCode==KeyEvent.KEYCODE_BACK && event.action==KeyEvent.ACTION_DOWN){
                                val intent = Intent(this@PlaybackActivity, MainActivity::class.java)
                                startActivity(intent)
                                // Blocks switching for about one second after BACK. This replaces
                                // the timer reference without cancelling the previous timer.
                                yourCountDownTimer = object : CountDownTimer(1000, 1000) {
                                    override fun onTick(millisUntilFinished: Long) {
                                        cambiar="no"
                                    }
                                    override fun onFinish() {
                                        cambiar="si"
                                    }
                                }.start()
                                true
                            }else{
                                true
                            }
                        }



                    }else{
                        toast("Intente nuevamente")
                    }
                }
            })
        } else {
            val call = apiService.getMoviescat("0","Bearer $access")
            call.enqueue(object : Callback<MovieResponse> {
                override fun onFailure(call: Call<MovieResponse>, t: Throwable) {
                    toast("Intente nuevamente")
                }

                override fun onResponse(
                    call: Call<MovieResponse>,
                    response: Response<MovieResponse>
                ) {

                    if (response.isSuccessful) {

                        val movieResponse = response.body()!!
                        list=movieResponse.channels
                        // Starts the first channel. An empty channel list makes list!![0] throw.
                        videoView!!.setVideoURI(Uri.parse(list!![0].videoUrl))
                        videoView!!.setMediaController(null)
                        videoView!!.requestFocus()
                        videoView!!.start()
                        vista(list!![0].id.toString())
                        // Resets the index to match the channel just started, since idlist may
                        // hold a value from an earlier load.
                        idlist=0
                        //countdown timer
                        yourCountDownTimer = object : CountDownTimer(4000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                val url="https://tv2.media-host.example/media/images/channel/"+list!![0].cardImageUrl.split("/")[6]
                                canal?.setText(list!![0].number+" "+ list!![0].title)
                                canal2?.setText(list!![0].category!!.name+" / "+list!![0].description)
                                Glide.with(videoView!!).load(url)
                                    .placeholder(R.drawable.ic_launcher_background)
                                    .error(R.drawable.ic_launcher_background)
                                    .into(channelImageView!!)
                                linear!!.visibility=View.VISIBLE
                            }
                            override fun onFinish() {
                                linear!!.visibility=View.GONE
                            }
                        }.start()
                        // Here BACK is checked before cambiar, so it works even while the banner
                        // locks switching. Its one-second timer has empty callbacks and leaves
                        // cambiar unchanged.
                        videoView!!.setOnKeyListener { v, keyCode, event ->
                            if(keyCode==KeyEvent.KEYCODE_BACK && event.action==KeyEvent.ACTION_DOWN){
                                val intent = Intent(this@PlaybackActivity, MainActivity::class.java)
                                startActivity(intent)
                                yourCountDownTimer = object : CountDownTimer(1000, 1000) {
                                        override fun onTick(millisUntilFinished: Long) {
                                        }
                                        override fun onFinish() {
                                        }
                                }.start()
                                true

                            }else{
                                // While cambiar is "no", everything skips to the final true, which
                                // consumes every key, volume keys included.
                                if(cambiar=="si"){
                                    when (keyCode) {
                                        KeyEvent.KEYCODE_VOLUME_DOWN -> {
                                            return@setOnKeyListener false
                                        }
                                        KeyEvent.KEYCODE_VOLUME_UP -> {
                                            return@setOnKeyListener false
                                        }
                                        KeyEvent.KEYCODE_VOLUME_MUTE -> {
                                            return@setOnKeyListener false
                                        }
                                        else -> {
                                            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener true
                                            else {
                                                if(keyCode==KeyEvent.KEYCODE_DPAD_UP && idlist!! <list!!.size-1){
                                                    idlist=idlist!! + 1
                                                    videoView!!.setVideoURI(Uri.parse(list!![idlist!!].videoUrl))
                                                    vista(list!![idlist!!].id.toString())
                                                    //countdown timer
                                                    yourCountDownTimer?.cancel()
                                                    yourCountDownTimer = object : CountDownTimer(4000, 1000) {
                                                        override fun onTick(millisUntilFinished: Long) {
                                                            val url="https://tv2.media-host.example/media/images/channel/"+list!![idlist!!].cardImageUrl.split("/")[6]
                                                            canal?.setText(list!![idlist!!].number+" "+list!![idlist!!].title)
                                                            canal2?.setText(list!![idlist!!].category!!.name+" / "+list!![idlist!!].description)
                                                            Glide.with(videoView!!).load(url)
                                                                .placeholder(R.drawable.ic_launcher_background)
                                                                .error(R.drawable.ic_launcher_background)
                                                                .into(channelImageView!!)
                                                            linear!!.visibility=View.VISIBLE
                                                            cambiar="no"
                                                        }
                                                        override fun onFinish() {
                                                            linear!!.visibility=View.GONE
                                                            cambiar="si"
                                                        }
                                                    }.start()
                                                    return@setOnKeyListener true
                                                }
                                                if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN && idlist!!>0){
                                                    idlist=idlist!! - 1
                                                    videoView!!.setVideoURI(Uri.parse(list!![idlist!!].videoUrl))
                                                    vista(list!![idlist!!].id.toString())
                                                    //countdown timer
                                                    yourCountDownTimer?.cancel()
                                                    yourCountDownTimer = object : CountDownTimer(4000, 1000) {
                                                        override fun onTick(millisUntilFinished: Long) {
                                                            val url="https://tv2.media-host.example/media/images/channel/"+list!![idlist!!].cardImageUrl.split("/")[6]
                                                            canal?.setText(list!![idlist!!].number+" "+list!![idlist!!].title)
                                                            canal2?.setText(list!![idlist!!].category!!.name+" / "+list!![idlist!!].description)
                                                            Glide.with(videoView!!).load(url)
                                                                .placeholder(R.drawable.ic_launcher_background)
                                                                .error(R.drawable.ic_launcher_background)
                                                                .into(channelImageView!!)
                                                            linear!!.visibility=View.VISIBLE
                                                            cambiar="no"
                                                        }
                                                        override fun onFinish() {
                                                            linear!!.visibility=View.GONE
                                                            cambiar="si"
                                                        }
                                                    }.start()
                                                    return@setOnKeyListener true
                                                }
                                                // MENU is handled only on key-down here, and locks
                                                // switching for about two seconds.
                                                if(keyCode==KeyEvent.KEYCODE_MENU){
                                                    val intent = Intent(this@PlaybackActivity, MainActivity::class.java)
                                                    startActivity(intent)
                                                    yourCountDownTimer = object : CountDownTimer(2000, 1000) {
                                                        override fun onTick(millisUntilFinished: Long) {
                                                            cambiar="no"
                                                        }
                                                        override fun onFinish() {
                                                            cambiar="si"
                                                        }
                                                    }.start()
                                                    return@setOnKeyListener true
                                                }
                                                if(keyCode==KeyEvent.KEYCODE_BACK){
                                                    val intent = Intent(this@PlaybackActivity, MainActivity::class.java)
                                                    startActivity(intent)
                                                    yourCountDownTimer = object : CountDownTimer(2000, 1000) {
                                                        override fun onTick(millisUntilFinished: Long) {
                                                            cambiar="no"
                                                        }
                                                        override fun onFinish() {
                                                            cambiar="si"
                                                        }
                                                    }.start()
                                                    return@setOnKeyListener true
                                                }
                                            }
                                        }
                                    }
                                }
                                // The listener's result for every path that did not return
                                // earlier; it consumes the key.
                                true
                            }
                        }
                    }else{
                        toast("Intente nuevamente")
                    }
                }
            })
        }
    }

    /**
     * Reports that channel id is being watched. The device string joins manufacturer and model
     * with a hyphen, for example "Acme" and "X1" give "Acme-X1", and "stb" is always sent with it.
     * The call is asynchronous, and its outcome never changes playback.
     */
    fun vista(id:String) {
        val fabricante: String = Build.MANUFACTURER
        val modelo: String = Build.MODEL
        val model = "$fabricante-$modelo"
        val access = preferences["access", ""]


        apiService.puttrack(
            "Bearer $access",
            TrackBody(id, "stb", model)
        ).enqueue(object : Callback<SimpleResponse> {
            // A network failure only shows a toast. The channel keeps playing.
            override fun onFailure(call: Call<SimpleResponse>, t: Throwable) {
                toast("Intente nuevamente")
            }
            override fun onResponse(
                call: Call<SimpleResponse>,
                response: Response<SimpleResponse>
            ) {
                // The server's answer is only written to standard output.
                if(response.isSuccessful){
                    System.out.println("bien")
                }else{
                    System.out.print("mal")
                }
            }
        })
    }
}
