/*
 * Drives MainActivity under Robolectric with real shared preferences and a paused main looper.
 * read simulates a round trip through the reader screen by answering the launched intent directly,
 * so no camera is involved. configured saves a team before start, which lets tests skip the
 * configuration step. The main looper must be idled or advanced by hand, so results, dialogs and
 * the sponsor timer only change when a test calls idle or passSeconds.
 */
package com.fenmevio.enduro.control.view

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.fenmevio.enduro.control.helper.SharedPreferencesHelper
import com.fenmevio.enduro.control.model.TeamTime
import com.fenmevio.enduro.control.team.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun automaticTime() {
        // With automatic time on, the device-time check passes;
        // manualDeviceTimeShowsTheErrorAndHidesTheReadButton turns it off after this runs.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.visibility(id: Int) = findViewById<View>(id).visibility

    /**
     * Advances the paused main looper's clock and runs every task that falls due, which is how the
     * timers of the sponsor and the success dialog fire.
     */
    private fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Taps the read button and answers the reader screen's request with the value read. */
    private fun read(activity: Activity, value: String) {
        activity.findViewById<Button>(R.id.btReadQrCode).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ReadQrCodeActivity::class.java.name, request.intent.component!!.className)
        shadowOf(activity).receiveResult(
            request.intent, Activity.RESULT_OK, Intent().putExtra(ReadQrCodeActivity.QR_CODE_VALUE, value)
        )
        // The result is delivered to the activity's registered callback, and any work it posts
        // runs here.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString()

    /**
     * Saves team number 12, the name Falcons and the given times, so the activity starts already
     * configured; with no arguments the saved time list is empty.
     */
    private fun configured(vararg times: TeamTime) = SharedPreferencesHelper(app).run {
        saveTeamNumber("12")
        saveTeamName("Falcons")
        saveTimes(times.toList())
    }

    @Test
    fun firstStartAsksForTheConfiguration() {
        val activity = start()

        assertEquals(app.getString(R.string.init_message), activity.text(R.id.tvMessage))
        assertEquals(View.VISIBLE, activity.visibility(R.id.tvMessage))
        assertEquals(View.VISIBLE, activity.visibility(R.id.btReadQrCode))
        assertEquals(View.GONE, activity.visibility(R.id.tvTeamName))
        assertEquals(View.GONE, activity.visibility(R.id.tvCheckpoints))
        assertNotNull(activity.findViewById<ImageView>(R.id.ivSponsor).drawable)
    }

    @Test
    fun configurationCodeSavesTheTeam() {
        val activity = start()

        // A value without the ** separator is not taken as a configuration, so the team name stays
        // hidden.
        read(activity, "12Falcons")
        assertEquals(View.GONE, activity.visibility(R.id.tvTeamName))

        read(activity, "12**Falcons")
        assertEquals("Team 12: Falcons", activity.text(R.id.tvTeamName))
    }

    @Test
    fun checkpointCodesRegisterTimesOnce() {
        configured()
        val activity = start()

        read(activity, "PC**3")
        assertEquals(app.getString(R.string.register_successful), dialogText())
        read(activity, "PC**1")
        // The success dialog for PC**1 must close by itself within these three seconds.
        passSeconds(3)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Each line holds a checkpoint, a colon and an hh:mm:ss time, and the test expects 3
        // before 1, the order in which they were read.
        val listed = Regex("""3: \d\d:\d\d:\d\d\n1: \d\d:\d\d:\d\d\n""")
        assertTrue(activity.text(R.id.tvCheckpoints), listed.matches(activity.text(R.id.tvCheckpoints)))

        read(activity, "PC**3")
        assertEquals(app.getString(R.string.already_registered_error), dialogText())
        // The checkpoint name teste only answers with the register_test message.
        read(activity, "PC**teste")
        assertEquals(app.getString(R.string.register_test), dialogText())

        // A new activity reads the saved preferences, so the team and the registered times survive
        // a restart.
        val restarted = start()
        assertEquals("Team 12: Falcons", restarted.text(R.id.tvTeamName))
        assertTrue(listed.matches(restarted.text(R.id.tvCheckpoints)))
    }

    @Test
    fun timesAreListedByTime() {
        configured(TeamTime("10", "09:30:00"), TeamTime("2", "08:15:00"))

        // The list is ordered by time, not by checkpoint: 2 at 08:15:00 comes before 10 at
        // 09:30:00, although "10" sorts before "2" as text.
        assertEquals("2: 08:15:00\n10: 09:30:00\n", start().text(R.id.tvCheckpoints))
    }

    @Test
    fun sendResultShowsTheTimesAsQrCode() {
        configured(TeamTime("2", "08:15:00"), TeamTime("10", "09:30:00"))
        start().findViewById<Button>(R.id.btSendResult).performClick()

        val dialog = ShadowDialog.getLatestDialog()
        val bitmap = (dialog.findViewById<ImageView>(R.id.ivQrCode).drawable as BitmapDrawable).bitmap
        assertEquals(512, bitmap.width)
        val pixels = IntArray(512 * 512).also { bitmap.getPixels(it, 0, 512, 0, 0, 512, 512) }
        val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(512, 512, pixels)))
        // The code holds a "number - name" header followed by the times latest first, the reverse
        // of the on-screen order: 10 at 09:30:00, then 2 at 08:15:00.
        assertEquals("12 - Falcons\n10: 09:30:00\n2: 08:15:00\n", QRCodeReader().decode(source).text)

        dialog.findViewById<Button>(R.id.btOK).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun manualDeviceTimeShowsTheErrorAndHidesTheReadButton() {
        // Overrides the automatic time set in automaticTime before the activity starts.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 0)
        configured()
        val activity = start()

        assertEquals(app.getString(R.string.device_time_error), activity.text(R.id.tvMessage))
        assertEquals(app.getColor(R.color.red), activity.findViewById<TextView>(R.id.tvMessage).currentTextColor)
        assertEquals(View.GONE, activity.visibility(R.id.btReadQrCode))
    }

    @Test
    fun sponsorChangesEveryFiveSecondsWhileShown() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val sponsor = controller.get().findViewById<ImageView>(R.id.ivSponsor)
        val first = sponsor.drawable

        passSeconds(5)
        // Drawables loaded from the same resource share a constantState, so a different one shows
        // the image has changed.
        assertNotEquals(first.constantState, sponsor.drawable.constantState)

        controller.pause()
        val shown = sponsor.drawable
        passSeconds(10)
        // After pause, ten seconds pass and the same drawable is still shown, so onPause has
        // stopped the rotation.
        assertSame(shown, sponsor.drawable)
    }
}
