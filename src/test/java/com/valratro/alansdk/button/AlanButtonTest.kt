/*
 * Robolectric tests of the Alan button as the playground's MainActivity hosts it, driven by
 * synthetic touches and checked through its state, its views, the activities it starts and the
 * turn and callScript strings in VoiceEngine.calls. connected grants or withholds the microphone,
 * connects, waits until the button is ONLINE and visible, and draws one frame so that the button
 * takes its place; touch and tap build on the button's position after that. Colour checks draw a
 * view into an off-screen bitmap, read its centre pixel and compare each colour channel with a
 * small tolerance.
 */
package com.valratro.alansdk.button

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.alan.playground.HostTest
import app.alan.playground.MainActivity

import com.valratro.alansdk.AlanConfig
import com.valratro.alansdk.AlanState
import com.valratro.alansdk.CheckPermissionsActivity
import com.valratro.alansdk.R
import com.valratro.alansdk.prefs.BitmapCircleMask
import com.valratro.alansdk.qr.QRScanActivity

import nativelib.VoiceEngine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import kotlin.math.abs

/**
 * The Alan button as the app hosts it, on the engine stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AlanButtonTest : HostTest() {

    /**
     * With micAllowed false RECORD_AUDIO stays ungranted, so a tap leads to the permission request
     * instead of a dialog.
     */
    private fun connected(micAllowed: Boolean = true): Pair<MainActivity, AlanButton> {
        if (micAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        }
        val activity = start()
        activity.connect(AlanConfig.builder().setProjectId("button-demo/stage").build())
        val button = activity.button!!
        // Both conditions are needed: the touches below aim at the button's position, which is
        // only meaningful once it is shown.
        waitUntil("the button online") { button.state == AlanState.ONLINE && button.visibility == View.VISIBLE }
        // A frame is drawn, as a device does, which places the button at its edge.
        activity.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        settle()
        return activity to button
    }

    private fun touch(button: AlanButton, action: Int, x: Float) {
        // The point lies 10 px inside the button's container and, with callers passing the
        // button's x plus 10, on the button itself; down time is 0 and meta state 0.
        val y = button.buttonContainer.y + 10
        button.button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    /**
     * Down and up at the same x with no move in between, so the press counts as a tap and not as a
     * drag.
     */
    private fun tap(button: AlanButton) {
        val x = button.button.x + 10
        touch(button, MotionEvent.ACTION_DOWN, x)
        touch(button, MotionEvent.ACTION_UP, x)
    }

    @Test
    fun aTapTogglesTheDialog() {
        val (_, button) = connected()

        tap(button)
        waitUntil("listening") { button.state == AlanState.LISTEN }
        tap(button)
        waitUntil("back online") { button.state == AlanState.ONLINE }

        // Exactly two turn calls: on with the first tap, off with the second.
        assertEquals(listOf("turn true", "turn false"), VoiceEngine.calls.filter { it.startsWith("turn") })
    }

    @Test
    fun withoutTheMicATapAsksForItAndADenialShowsNoPermission() {
        val (activity, button) = connected(micAllowed = false)

        // A request that the system interrupts answers with no results, which is no grant either.
        for (answer in listOf(intArrayOf(PackageManager.PERMISSION_DENIED), intArrayOf())) {
            // Each round starts from ONLINE again, since the previous round left the button in
            // NO_PERMISSION.
            button.setState(AlanState.ONLINE, false)
            tap(button)
            val ask = shadowOf(activity).nextStartedActivity
            assertEquals(CheckPermissionsActivity::class.java.name, ask.component!!.className)
            val permissions = Robolectric.buildActivity(CheckPermissionsActivity::class.java, ask).setup().get()
            permissions.onRequestPermissionsResult(9009, if (answer.isEmpty()) arrayOf() else arrayOf(Manifest.permission.RECORD_AUDIO), answer)
            settle()

            // A denial and an empty answer alike must finish the permission activity and leave
            // NO_PERMISSION.
            assertTrue(permissions.isFinishing)
            assertEquals(AlanState.NO_PERMISSION, button.state)
            // No new request follows the answer.
            assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.component == ask.component })
        }
        // Asking for the microphone also sends a micPermissionPrompt client event.
        assertTrue(VoiceEngine.calls.contains("callScript clientEvent {\"micPermissionPrompt\":true}"))
    }

    @Test
    fun aFiveSecondPressOpensTheQrScannerOnceAndACancelledPressNever() {
        val (activity, button) = connected()
        val x = button.button.x + 10

        touch(button, MotionEvent.ACTION_DOWN, x)
        touch(button, MotionEvent.ACTION_CANCEL, x)
        // A cancelled press must restore the button's scale to 1 and start nothing.
        assertEquals(1f, button.button.scaleX)
        touch(button, MotionEvent.ACTION_DOWN, x)
        // Held for 5.3 seconds of real time, 300 ms past the five-second threshold.
        Thread.sleep(5_300)
        touch(button, MotionEvent.ACTION_UP, x)

        assertEquals(QRScanActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        // Exactly one scanner is started, and a long press turns no dialog on or off.
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
        assertTrue(VoiceEngine.calls.none { it.startsWith("turn") })
    }

    @Test
    fun aDraggedButtonSticksToTheNearerEdge() {
        val (_, button) = connected()
        val start = button.button.x + 10
        // Starting right of the middle means the first frame put the button at the right edge.
        assertTrue(start > button.width / 2)

        touch(button, MotionEvent.ACTION_DOWN, start)
        touch(button, MotionEvent.ACTION_MOVE, start - 100)
        // A frame drawn while the finger is still down leaves the button under it.
        button.draw(Canvas(Bitmap.createBitmap(button.width, button.height, Bitmap.Config.ARGB_8888)))
        settle(400)
        // The button follows the finger by the same amount: start is x + 10, so start - 110 is the
        // old x minus 100, the distance moved.
        assertEquals(start - 110, button.button.x)
        touch(button, MotionEvent.ACTION_MOVE, 30f)
        // Released at x = 30, left of the middle, the button must snap to the left edge at x = 0.
        touch(button, MotionEvent.ACTION_UP, 30f)
        settle(400)

        assertEquals(0f, button.button.x)
        assertTrue(VoiceEngine.calls.none { it.startsWith("turn") })
    }

    /**
     * The view must already be laid out, as a zero width or height cannot make a bitmap.
     */
    private fun centre(view: View): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width / 2, view.height / 2)
    }

    /**
     * Checks red, green and blue (shifts 16, 8, 0), ignoring alpha; for channels 0x20 and 0x60 the
     * expected value is 0x40, and anything from 0x3D to 0x43 passes.
     */
    private fun assertMidway(first: Int, second: Int, actual: Int) {
        for (shift in listOf(16, 8, 0)) {
            val expected = ((first shr shift and 0xFF) + (second shr shift and 0xFF)) / 2
            assertTrue("channel $shift of ${Integer.toHexString(actual)}", abs(expected - (actual shr shift and 0xFF)) <= 3)
        }
    }

    @Test
    fun eachStateGetsItsColoursAndAnimations() {
        val (activity, button) = connected()
        val background = button.findViewById<View>(R.id.button_background)
        val inner = button.findViewById<View>(R.id.inner_background)
        val colours = mapOf(
            AlanState.CONNECTING to R.color.alan_connecting_first, AlanState.ONLINE to R.color.alan_online_first,
            AlanState.LISTEN to R.color.alan_listen_first, AlanState.PROCESS to R.color.alan_process_first,
            AlanState.REPLY to R.color.alan_reply_first, AlanState.NO_PERMISSION to R.color.alan_no_permission_first,
            AlanState.OFFLINE to R.color.alan_offline_first
        )
        for ((state, first) in colours) {
            button.setState(state, false)
            settle(500)
            // first + 1 is taken as the state's second colour, which holds only while the two
            // colour resources have consecutive ids; the background's centre must lie midway
            // between them.
            assertMidway(ContextCompat.getColor(activity, first), ContextCompat.getColor(activity, first + 1), centre(background))
            // Alan speaking folds the inner background away; the states after it unfold it.
            assertEquals(if (state == AlanState.REPLY) 0f else 1f, inner.alpha)
        }
    }

    @Test
    fun recognisedWordsShowInTheHintPanel() {
        val (_, button) = connected()
        tap(button)
        waitUntil("listening") { button.state == AlanState.LISTEN }

        // A recognised phrase while listening fills the left hint panel; the next tap, which ends
        // listening, hides it again.
        serviceEvent(button.sdk, "recognized", """{"text":"show my orders"}""")
        settle()

        val panel = button.findViewById<View>(R.id.hint_panel_left)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals("show my orders", button.findViewById<TextView>(R.id.hint_text).text.toString())
        tap(button)
        waitUntil("the panel to hide") { panel.visibility == View.GONE }
    }

    @Test
    fun theButtonHidesShowsResizesAndTakesCustomLogos() {
        val (activity, button) = connected()

        button.hideButton()
        assertEquals(View.GONE, button.visibility)
        button.showButton()
        assertEquals(View.VISIBLE, button.visibility)

        button.updateButtonSize(100)
        // The container is (size + 12) dp rounded to pixels, for instance (100 + 12) * 1.5 + 0.5 =
        // 168.5, giving 168 at density 1.5.
        val expected = ((100 + 12) * activity.resources.displayMetrics.density + 0.5f).toInt()
        assertEquals(expected, button.findViewById<View>(R.id.button_container).layoutParams.width)

        // The logo loads asynchronously from the test server, hence the wait; once shown it
        // replaces the default first logo.
        button.updateLogos(mapOf("online" to studio.httpUrl() + "icons/alan-logo.png"))
        val logo = button.findViewById<ImageView>(R.id.custom_logo)
        waitUntil("the custom logo") { logo.drawable != null }
        assertEquals(View.GONE, button.findViewById<View>(R.id.logo_first).visibility)
        // The centre pixel, with alpha forced to full, must match the image's colour.
        assertEquals(Color.rgb(142, 36, 170), centre(logo) or 0xFF000000.toInt())
        // A tall logo is clipped to the circle that fits its width.
        val clipped = BitmapCircleMask.GetBitmapClippedCircle(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        // The red 100 by 200 bitmap is expected to stay red at (50, 100) and to be transparent at
        // (5, 60), which lies 60 px from that point, beyond the radius of 50 that fits the width.
        assertEquals(listOf(Color.RED, 0), listOf(clipped.getPixel(50, 100), clipped.getPixel(5, 60)))
    }
}
