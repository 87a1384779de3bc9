/*
 * Gives each test a fresh pair of HTTP servers on loopback. Both come from one ApiStub, so they
 * share accounts and reports. The app's two clients are pointed at them through the system
 * properties that the create() methods read. The top-level helpers drive Robolectric's main
 * looper, where retrofit() posts every callback, either until a condition holds or past the app's
 * timers.
 */
package com.talnetec.vuelatv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.programacionymas.myappointments.io.ApiService
import com.sun.net.httpserver.HttpServer
import com.talnetec.vuelatv.io.send.LoginBody
import com.talnetec.vuelatv.util.PreferenceHelper
import com.talnetec.vuelatv.util.PreferenceHelper.set
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.ApiStub
import java.time.Duration

/** Runs the stand-in servers (stubs/) on free loopback ports and points the app at them. */
class Servers : ExternalResource() {
    lateinit var stub: ApiStub
    private lateinit var internet: HttpServer
    private lateinit var lan: HttpServer

    override fun before() {
        stub = ApiStub("stubs/data.json")
        // Port 0 lets the system pick a free port; the real one is read back below.
        internet = stub.listen(0)
        lan = stub.listen(0)
        // Set before any activity builds its client, since create() reads the property at that
        // moment.
        System.setProperty("vuelatv.api.url", "http://127.0.0.1:${internet.address.port}/")
        System.setProperty("vuelatv.lan.url", "http://127.0.0.1:${lan.address.port}/")
    }

    override fun after() {
        internet.stop(0)
        lan.stop(0)
    }

    /** The LAN server stops answering: its port refuses connections. */
    fun lanDown() = lan.stop(0)

    /** The LAN server answers, but only after four seconds. */
    fun lanSlow() {
        // Only clients built after this call see the new port.
        lan.stop(0)
        lan = stub.listen(0, 4000)
        System.setProperty("vuelatv.lan.url", "http://127.0.0.1:${lan.address.port}/")
    }

    /** Logs in on the internet server and stores the token as the app does. */
    fun logIn(email: String, password: String): String {
        // execute() blocks until the reply, and the !! expects a successful body, so bad
        // credentials fail the test here.
        val access = ApiService.create().postLogin(LoginBody(email, password)).execute().body()!!.access
        PreferenceHelper.defaultPrefs(RuntimeEnvironment.getApplication())["access"] = access
        return access
    }
}

/** Runs the main looper while the app's calls and timers go on, until done() holds (15 s at most). */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    // The sleep lets real time pass so background HTTP replies can land, and idling then runs the
    // callbacks they posted. check throws IllegalStateException once 15 s have gone.
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Waits for the next activity that [activity] starts, and takes it off the list of started ones. */
fun nextStarted(activity: Activity): Intent {
    var next: Intent? = null
    // nextStartedActivity removes what it returns, so the intent is captured inside the loop.
    waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
    return next!!
}

/** Lets the main looper's clock pass the three seconds after which the internet server is tried. */
fun fallbackTime() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

/** Waits out the slow LAN server's answer (lanSlow), then runs what it brought on the main looper. */
fun slowLanAnswered() {
    // Real sleep, not looper time: the server's delay runs on the wall clock, which idleFor does
    // not advance, and 4.5 s clears the 4 s.
    Thread.sleep(4500)
    shadowOf(Looper.getMainLooper()).idle()
}
