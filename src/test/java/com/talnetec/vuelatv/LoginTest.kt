/*
 * Checks the login screen, MainActivity2, against the local servers. It covers the launcher entry
 * and form, blank-field rejection, a LAN login that opens playback directly, the internet login
 * tried after three silent seconds, a late LAN answer being ignored, error toasts, a stored token
 * skipping the form, the double back press and the buttons' focus colours. Waits use the helpers
 * in Servers.kt, which idle the main looper so Retrofit callbacks and timers run.
 */
package com.talnetec.vuelatv

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.talnetec.vuelatv.util.PreferenceHelper
import com.talnetec.vuelatv.util.PreferenceHelper.get
import com.talnetec.vuelatv.util.PreferenceHelper.set
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val servers = Servers()

    /**
     * Fills and submits a fresh login form. The request runs in the background, so callers wait
     * with nextStarted or waitFor before asserting.
     */
    private fun login(email: String, password: String): MainActivity2 {
        val activity = Robolectric.buildActivity(MainActivity2::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etEmail).setText(email)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun launcherOpensTheLoginForm() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity2::class.java.name, launcher.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity2::class.java).setup().get()
        for (id in listOf(R.id.etEmail, R.id.etPassword, R.id.butonCrear, R.id.butonRecuperar)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertEquals("INGRESAR", activity.findViewById<Button>(R.id.btnLogin).text)
    }

    @Test
    fun blankFieldIsRejectedBeforeSending() {
        // Three spaces count as blank after trimming, so the toast comes at once and the button
        // keeps its label.
        val activity = login("   ", "clave1")
        assertEquals(activity.getString(R.string.error_empty_credentials), ShadowToast.getTextOfLatestToast())
        assertEquals("INGRESAR", activity.findViewById<Button>(R.id.btnLogin).text)
    }

    @Test
    fun lanLoginStoresTokenAndOpensPlayback() {
        val activity = login("ana@vuela.tv", "clave1")
        // The LAN server answered within the three seconds, so playback opens directly with "red"
        // set to "tv1".
        val next = nextStarted(activity)
        assertEquals(PlaybackActivity::class.java.name, next.component!!.className)
        assertEquals("tv1", next.getStringExtra("red"))
        // The stored token is only checked for containing a dot.
        assertTrue(PreferenceHelper.defaultPrefs(activity)["access", ""].contains("."))
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.welcome_name, "Ana")))
    }

    @Test
    fun internetLoginWhenLanIsDown() {
        servers.lanDown()
        val activity = login("ana@vuela.tv", "clave1")
        // Moves the looper clock past the three-second wait so the internet login is tried. That
        // path goes through IntermedioActivity with "red" = "tv2" and store_token set, and the
        // login screen finishes.
        fallbackTime()
        val next = nextStarted(activity)
        assertEquals(IntermedioActivity::class.java.name, next.component!!.className)
        assertEquals("tv2", next.getStringExtra("red"))
        assertTrue(next.getBooleanExtra("store_token", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lateLanAnswerIsDroppedOnceTheInternetLoginRuns() {
        // The internet login wins at three seconds. slowLanAnswered then lets the four-second LAN
        // reply arrive and run, and that reply must start nothing more.
        servers.lanSlow()
        val activity = login("ana@vuela.tv", "clave1")
        fallbackTime()
        assertEquals(IntermedioActivity::class.java.name, nextStarted(activity).component!!.className)
        slowLanAnswered()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun wrongPasswordAndErrorStatus() {
        val activity = login("ana@vuela.tv", "otra")
        val invalid = activity.getString(R.string.error_invalid_credentials)
        // A wrong password is answered with the invalid-credentials toast.
        waitFor { ShadowToast.getTextOfLatestToast() == invalid }

        activity.findViewById<EditText>(R.id.etEmail).setText("nadie@vuela.tv")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        // An unknown email is expected to toast exactly "..."; neither attempt stores a token.
        waitFor { ShadowToast.getTextOfLatestToast() == "..." }
        assertEquals("INGRESAR", activity.findViewById<Button>(R.id.btnLogin).text)
        assertTrue(PreferenceHelper.defaultPrefs(activity)["access", ""].isEmpty())
    }

    @Test
    fun storedSessionSkipsTheForm() {
        // Stored before the activity is built, so onCreate finds the token and goes straight to
        // IntermedioActivity.
        PreferenceHelper.defaultPrefs(RuntimeEnvironment.getApplication())["access"] = "a.b.c"
        val activity = Robolectric.buildActivity(MainActivity2::class.java).setup().get()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(IntermedioActivity::class.java.name, next.component!!.className)
        assertEquals("tv2", next.getStringExtra("red"))
    }

    @Test
    fun secondBackWhileHintShowsLeaves() {
        val activity = Robolectric.buildActivity(MainActivity2::class.java).setup().get()
        activity.onBackPressed()
        // Runs what the first press posted, so the hint is on screen before it is searched for.
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
        val hint = ArrayList<View>()
        activity.window.decorView.findViewsWithText(hint, "Presione dos veces", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, hint.size)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun focusHighlightsButtons() {
        val activity = Robolectric.buildActivity(MainActivity2::class.java).setup().get()
        val gray = Color.parseColor("#8e8c8c")
        // Each button turns gray while focused. When focus leaves, it returns to its resting
        // colour: black for login, transparent for the two text buttons.
        for ((id, rest) in listOf(R.id.btnLogin to Color.BLACK, R.id.butonCrear to Color.TRANSPARENT, R.id.butonRecuperar to Color.TRANSPARENT)) {
            val button = activity.findViewById<Button>(id)
            button.onFocusChangeListener.onFocusChange(button, true)
            assertEquals(gray, (button.background as ColorDrawable).color)
            button.onFocusChangeListener.onFocusChange(button, false)
            assertEquals(rest, (button.background as ColorDrawable).color)
        }
    }
}
