/*
 * Runs the account flows end to end under Robolectric against the local servers from Servers:
 * registering from the login screen's button, then logging in with the new account, refusing a
 * taken email, and recovering an account. Each activity opened by a click is built from the intent
 * that the previous one recorded, so the navigation is checked as well.
 */
package com.talnetec.vuelatv

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A new Servers per test, so accounts registered here do not reach other tests.
     */
    @get:Rule
    val servers = Servers()

    @Test
    fun registeredAccountCanLogIn() {
        val login = Robolectric.buildActivity(MainActivity2::class.java).setup().get()
        login.findViewById<Button>(R.id.butonCrear).performClick()
        val register = Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        register.findViewById<Button>(R.id.btnRegister).performClick()
        // No request has been sent yet; the empty-field toast comes straight from the click.
        assertEquals(login.getString(R.string.error_empty_credentials), ShadowToast.getTextOfLatestToast())

        register.findViewById<EditText>(R.id.etName).setText("Eva")
        register.findViewById<EditText>(R.id.etEmail).setText("eva@vuela.tv")
        register.findViewById<EditText>(R.id.etPassword).setText("clave5")
        register.findViewById<Button>(R.id.btnRegister).performClick()
        // RegisterActivity finishes only on a success status, so this waits for the server's
        // reply.
        waitFor { register.isFinishing }
        assertEquals("Cuenta creada", ShadowToast.getTextOfLatestToast())

        login.findViewById<EditText>(R.id.etEmail).setText("eva@vuela.tv")
        login.findViewById<EditText>(R.id.etPassword).setText("clave5")
        // The login screen is still alive after registration, so its own form is reused.
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(PlaybackActivity::class.java.name, nextStarted(login).component!!.className)
    }

    @Test
    fun takenEmailIsRefused() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.findViewById<EditText>(R.id.etName).setText("Otra Ana")
        register.findViewById<EditText>(R.id.etEmail).setText("ana@vuela.tv")
        register.findViewById<EditText>(R.id.etPassword).setText("clave6")
        register.findViewById<Button>(R.id.btnRegister).performClick()
        // Waiting on the toast text gives the reply time to arrive; the 409 takes the else branch.
        waitFor { ShadowToast.getTextOfLatestToast() == "Error 409" }
        assertFalse(register.isFinishing)
    }

    @Test
    fun recoveryShowsTheServersAnswer() {
        val login = Robolectric.buildActivity(MainActivity2::class.java).setup().get()
        login.findViewById<Button>(R.id.butonRecuperar).performClick()
        val recover = Robolectric.buildActivity(RecuperarcuentaActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        recover.findViewById<EditText>(R.id.etEmail).setText("ana@vuela.tv")
        recover.findViewById<Button>(R.id.btnRecuperar).performClick()
        // The toast must carry the server's message text unchanged.
        waitFor { ShadowToast.getTextOfLatestToast() == "Se enviaron las instrucciones a ana@vuela.tv" }
    }
}
