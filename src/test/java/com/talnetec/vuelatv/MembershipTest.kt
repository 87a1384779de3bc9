/*
 * Checks IntermedioActivity, the membership step after an internet login. It asks the LAN server
 * first and, after three seconds without an answer, the internet server. The activate date then
 * decides between opening playback and showing a renewal or no-membership message.
 */
package com.talnetec.vuelatv

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ApiStub
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    @get:Rule
    val servers = Servers()

    /**
     * Stores a token from the internet server, then opens the activity with "red" = "tv2", as the
     * login screen's fallback path does.
     */
    private fun check(email: String, password: String): IntermedioActivity {
        servers.logIn(email, password)
        val intent = Intent(RuntimeEnvironment.getApplication(), IntermedioActivity::class.java).putExtra("red", "tv2")
        return Robolectric.buildActivity(IntermedioActivity::class.java, intent).setup().get()
    }

    @Test
    fun lanAnswerOpensPlayback() {
        val activity = check("luis@vuela.tv", "clave2")
        val next = nextStarted(activity)
        assertEquals(PlaybackActivity::class.java.name, next.component!!.className)
        assertEquals("tv2", next.getStringExtra("red"))
    }

    @Test
    fun lateLanAnswerIsDroppedOnceTheInternetServerIsAsked() {
        servers.lanSlow()
        val activity = check("ana@vuela.tv", "clave1")
        // The internet answer at three seconds opens playback; the LAN reply that lands a second
        // later must start nothing.
        fallbackTime()
        assertEquals(PlaybackActivity::class.java.name, nextStarted(activity).component!!.className)
        slowLanAnswered()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun internetServerDecidesByActivateDate() {
        servers.lanDown()
        // An account whose activate date is today must still be welcomed, so the last day counts
        // as valid.
        servers.stub.users.add(ApiStub.User("Hoy", "hoy@vuela.tv", "clave4", LocalDate.now().toString()))
        val cases = listOf(
            check("ana@vuela.tv", "clave1") to "Bienvenido",
            check("hoy@vuela.tv", "clave4") to "Bienvenido",
            check("luis@vuela.tv", "clave2") to "Renueve su membresía",
            check("rosa@vuela.tv", "clave3") to "No cuenta con una memebresía"
        )
        // All four activities wait together, so one three-second advance sends every internet
        // request.
        fallbackTime()
        waitFor { cases.all { (activity, _) -> activity.findViewById<TextView>(R.id.mensaje).text.isNotEmpty() } }
        for ((activity, message) in cases) {
            assertEquals(message, activity.findViewById<TextView>(R.id.mensaje).text.toString())
            val next = shadowOf(activity).nextStartedActivity
            // Only a welcome leads on to playback; both refusals stay on the message.
            if (message == "Bienvenido") {
                assertEquals(PlaybackActivity::class.java.name, next.component!!.className)
            } else {
                assertNull(next)
            }
        }
    }
}
