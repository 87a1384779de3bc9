/*
 * Checks PlaybackActivity and the channel menu against the local servers. It covers the first
 * channel played, the five-second banner, the view report sent on each change, DPAD up and down
 * stepping through the chosen category without wrapping, MENU and BACK opening the menu once, and
 * the menu's rows. Each playback starts from a token stored by Servers.logIn and an intent with
 * "red" = "tv2", optionally with a channel and category as MainActivity sends them.
 */
package com.talnetec.vuelatv

import android.content.Intent
import android.os.Build
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import com.programacionymas.myappointments.io.ApiService
import com.talnetec.vuelatv.model.Movies
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val servers = Servers()

    /**
     * The stream URL the tests expect for channels 1 to 4; any other number is outside the list
     * and throws.
     */
    private fun channel(number: Int) = "http://media.example/media/video/" + listOf("uno", "dos", "tres", "cuatro")[number - 1] + ".m3u8"

    private fun play(movie: Movies? = null, category: String? = null): PlaybackActivity {
        servers.logIn("ana@vuela.tv", "clave1")
        val intent = Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java).putExtra("red", "tv2")
        if (movie != null) intent.putExtra("Movie", movie).putExtra("CAT", category)
        // Counting reports first means the wait below ends only after this activity has loaded its
        // list and sent a new report.
        val reports = servers.stub.reports.size
        val activity = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup().get()
        waitFor { activity.list != null && servers.stub.reports.size > reports }
        return activity
    }

    /** Channel 3, "Canal Tres", as the internet server lists it. */
    private fun channelThree(): Movies {
        val access = servers.logIn("ana@vuela.tv", "clave1")
        // A blocking call straight to the API, outside any activity; index 2 is the third channel
        // of the full list.
        return ApiService.create().getMoviescat("0", "Bearer $access").execute().body()!!.channels[2]
    }

    /**
     * The URI the VideoView was last given, read through its Robolectric shadow.
     */
    private fun playing(activity: PlaybackActivity) = shadowOf(activity.findViewById<VideoView>(R.id.video_view)).videoURIString

    private fun press(activity: PlaybackActivity, keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        // Idling lets work posted by the key handling run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Advances the looper clock by the five seconds the banner is expected to stay.
     */
    private fun bannerEnds() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test
    fun playsFirstChannelWithBannerAndReport() {
        val activity = play()
        assertEquals(channel(1), playing(activity))
        // The report row as the server recorded it: the account's email, a channel field, the
        // device type, and Build.MANUFACTURER-Build.MODEL.
        assertEquals(listOf("ana@vuela.tv", "11", "stb", Build.MANUFACTURER + "-" + Build.MODEL), servers.stub.reports[0])
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.detalle).visibility)
        assertEquals("1 Canal Uno", activity.findViewById<TextView>(R.id.canal).text.toString())
        assertEquals("Noticias / Noticias del día", activity.findViewById<TextView>(R.id.canal2).text.toString())
        bannerEnds()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.detalle).visibility)
    }

    @Test
    fun upAndDownSwitchWithinTheList() {
        val activity = play()
        // UP moves one channel forward, from 1 to 2, and sends a second report.
        press(activity, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(channel(2), playing(activity))
        assertEquals("2 Canal Dos", activity.findViewById<TextView>(R.id.canal).text.toString())
        waitFor { servers.stub.reports.size == 2 }
        assertEquals("12", servers.stub.reports[1][1])
        // Ignored while the new banner shows.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(channel(2), playing(activity))
        bannerEnds()
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(channel(1), playing(activity))
        bannerEnds()
        // DOWN at the first channel keeps it there; the list does not wrap.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(channel(1), playing(activity))
    }

    @Test
    fun chosenChannelPlaysInItsCategory() {
        val tres = channelThree()

        val all = play(tres, "Todos")
        assertEquals(channel(3), playing(all))
        press(all, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(channel(4), playing(all))

        // In "Noticias" the list holds only 1 and 3. UP at 3 stays, and DOWN goes straight to 1,
        // skipping 2.
        val news = play(tres, "Noticias")
        assertEquals(channel(3), playing(news))
        press(news, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(channel(3), playing(news))
        press(news, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(channel(1), playing(news))
    }

    @Test
    fun menuAndBackOpenTheMenuOnce() {
        val tres = channelThree()
        for (key in listOf(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK)) {
            // Without a chosen channel; then with one, while a switch's banner blocks switching.
            for (movie in listOf(null, tres)) {
                val activity = play(movie, "Todos")
                // A switch starts a banner, so the key arrives while switching is blocked.
                if (movie != null) press(activity, KeyEvent.KEYCODE_DPAD_UP)
                press(activity, key)
                assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
                // A second pop returns null, so the menu was started exactly once.
                assertNull(shadowOf(activity).nextStartedActivity)
            }
        }
    }

    @Test
    fun menuListsChannelsAndPlaysThePick() {
        servers.logIn("ana@vuela.tv", "clave1")
        val menu = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = menu.findViewById<ListView>(R.id.lista)
        waitFor { list.adapter != null }
        assertEquals(
            listOf("Todos / 1 Canal Uno", "Todos / 2 Canal Dos", "Todos / 3 Canal Tres", "Todos / 4 Canal Cuatro",
                "Noticias / 1 Canal Uno", "Noticias / 3 Canal Tres", "Deportes / 2 Canal Dos", "Deportes / 4 Canal Cuatro"),
            (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Position 5 is "Noticias / 3 Canal Tres", so the extras carry that channel and that
        // category.
        list.performItemClick(null, 5, 0)
        val next = shadowOf(menu).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, next.component!!.className)
        assertEquals("Canal Tres", (next.getSerializableExtra("Movie") as Movies).title)
        assertEquals("Noticias", next.getStringExtra("CAT"))
    }
}
