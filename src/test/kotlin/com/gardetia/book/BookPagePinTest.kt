/*
 * Tests the owner PIN gate that a double tap on the match-book band opens before MainActivity is
 * started. setUp waits for the first load to finish so the band is laid out and can be tapped.
 * doubleTap synthesizes two tap pairs and returns the newest dialog, and answer types into the
 * dialog's first field and presses a button. The first test covers creating a PIN; the second
 * covers checking it and resetting it with the account password, with the PIN kept in the
 * admin_pin preference.
 */
package com.gardetia.book

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The owner PIN behind a double tap on the book page. */
@RunWith(RobolectricTestRunner::class)
class BookPagePinTest {
    private lateinit var b: Backend
    private lateinit var a: BookPageActivity
    @Before fun setUp() {
        b = Backend(); b.signIn("owner@books.local", "owner123")
        a = Robolectric.buildActivity(BookPageActivity::class.java).setup().get()
        // A footer text starting with "updated" marks a finished load.
        Ui.waitFor { a.findViewById<android.widget.TextView>(R.id.bp_footer).text.startsWith("updated") }
    }
    @After fun tearDown() = b.stop()

    /** Two quick taps on the match-book band, 100 ms apart (within the double-tap timeout). */
    private fun doubleTap(): AlertDialog {
        // Moving the clock forward a second keeps these taps from pairing with an earlier tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))   // apart from any earlier taps
        // Taps land at the band's centre in window coordinates and are dispatched through the
        // activity.
        val v = a.findViewById<View>(R.id.bp_gt_band); val xy = IntArray(2); v.getLocationInWindow(xy)
        val x = xy[0] + v.width / 2f; val y = xy[1] + v.height / 2f; val t = SystemClock.uptimeMillis()
        // The downs come at t and t+150, and each up follows its down by 50 ms, so the second down
        // comes 100 ms after the first up.
        for (d in listOf(0L, 150L)) {
            a.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d, MotionEvent.ACTION_DOWN, x, y, 0))
            a.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d + 50, MotionEvent.ACTION_UP, x, y, 0))
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
    private fun answer(d: AlertDialog, text: String, button: Int = AlertDialog.BUTTON_POSITIVE) {
        Ui.all(d.window!!.decorView).filterIsInstance<EditText>().first().setText(text)
        // Idles the looper so the button handler, and any toast or follow-up dialog, runs before
        // the checks.
        d.getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle()
    }
    private fun title(d: AlertDialog) = shadowOf(d).title.toString()
    /**
     * nextStartedActivity removes the intent it returns, so each call sees only activities started
     * since the previous call.
     */
    private fun startedAdmin() = shadowOf(a).nextStartedActivity?.component?.className == MainActivity::class.java.name

    @Test fun firstDoubleTapCreatesAPinOfAtLeast4Digits() {
        var d = doubleTap(); assertEquals("Set owner PIN", title(d))
        // Three digits are refused: a toast appears, nothing starts, and the stored PIN stays
        // empty.
        answer(d, "123")
        assertEquals("PIN must be at least 4 digits", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity); assertEquals("", Prefs.get(a, "admin_pin"))
        d = doubleTap(); assertEquals("Set owner PIN", title(d))
        answer(d, "1234")
        assert(startedAdmin()); assertEquals("1234", Prefs.get(a, "admin_pin"))
    }

    @Test fun laterDoubleTapsAskForThePinOrTheAccountPassword() {
        Prefs.set(a, "admin_pin", "1234")
        var d = doubleTap(); assertEquals("Owner PIN", title(d))
        // A wrong PIN starts nothing.
        answer(d, "9999")
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast()); assertNull(shadowOf(a).nextStartedActivity)
        answer(doubleTap(), "1234")
        assert(startedAdmin())
        // Forgot? → the account password is checked with the backend, then a new PIN is set
        d = doubleTap(); d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); shadowOf(Looper.getMainLooper()).idle()
        d = ShadowDialog.getLatestDialog() as AlertDialog; assertEquals("Reset owner PIN", title(d))
        answer(d, "owner123")
        // The password check waits on the backend, so the test waits for the toast before taking
        // the next dialog.
        Ui.waitFor { ShadowToast.getTextOfLatestToast() == "Verified — set a new PIN" }
        d = ShadowDialog.getLatestDialog() as AlertDialog; assertEquals("Set owner PIN", title(d))
        answer(d, "5678")
        assert(startedAdmin()); assertEquals("5678", Prefs.get(a, "admin_pin"))
    }
}
