/*
 * Tests the settings screen together with the home-screen widgets it drives. The widgets are
 * hosted through the WidgetHost shadow of AppWidgetManager, whose see and text calls read the
 * drawn widget views. Sign-in results are checked in the status text, the stored prefs and the
 * widget redraws. The watch list, display toggles, logout and widget pinning are each followed
 * from a click to the widget text or toast that results.
 */
package com.gardetia.book

import android.app.AlertDialog
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetHost::class])
class SettingsTest {
    /**
     * JUnit makes a new instance per test, so every test starts with a fresh backend.
     */
    private val b = Backend()
    /**
     * The cast only works because the class-level Config installs WidgetHost as the shadow.
     */
    private val host = shadowOf(AppWidgetManager.getInstance(b.app)) as WidgetHost
    @After fun end() = b.stop()

    /**
     * Built lazily on first use, so rows and widgets a test creates before touching the screen are
     * already there when it sets up.
     */
    private val a by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup().get() }
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = a.findViewById<TextView>(id).performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun login(u: String, p: String) {
        a.findViewById<EditText>(R.id.in_user).setText(u); a.findViewById<EditText>(R.id.in_pass).setText(p); click(R.id.btn_login)
    }
    private fun profile(until: String) = b.row("profiles", "email" to "owner@books.local", "business_name" to "Gardetia Books", "mobile_until" to until)

    @Test fun ownerSignInStoresBusinessNameAndRedrawsWidgets() {
        // The user exists but nobody is signed in yet, which is why the widget first shows the
        // log-in prompt.
        b.user("owner@books.local", "owner123"); profile("2099-01-01T00:00:00Z")
        val w = host.createWidget(GtWidget::class.java, R.layout.widget_gt)
        host.see(w, R.id.gt_empty, "Log in to the app")
        // The short username signs in to the account stored with the full address.
        login("owner", "owner123")
        Ui.waitFor { text(R.id.tv_status) == "Logged in as owner" }
        assertEquals("Gardetia Books", Prefs.get(b.app, "biz_name"))
        host.see(w, R.id.gt_brand, "Gardetia Books")
        host.see(w, R.id.gt_empty, "No matches yet")
    }

    @Test fun signInRefusals() {
        login("owner", "")
        assertEquals("Enter username and password", toast())
        // mobile access ended: signed in, but the status says so and live mode stays off
        b.user("owner@books.local", "owner123"); profile("2020-01-01T00:00:00Z")
        login("owner", "owner123")
        Ui.waitFor { text(R.id.tv_status).startsWith("Logged in — mobile access is not enabled") }
        assertEquals("Mobile access not enabled — contact your provider", toast())
        // The default passed is true, so false here means the screen stored false.
        assertFalse(Prefs.getBool(b.app, "mobile_ok", true))
        assertEquals("Live mode is off", text(R.id.tv_live_status))
        // No service may be started when mobile access has ended.
        assertNull(shadowOf(b.app as Application).nextStartedService)
    }

    @Test fun agentSignInSetsNewPassword() {
        b.user("owner@books.local", "owner123"); profile("2099-01-01T00:00:00Z")
        b.user("ravi@agents.local", "agent123").put("must_change_pw", true)
        login("ravi", "agent123")
        Ui.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // The business name comes from the owner's profile even though an agent signs in.
        assertEquals("Gardetia Books", Prefs.get(b.app, "biz_name"))
        val np = Ui.all(d.window!!.decorView).filterIsInstance<EditText>().single()
        np.setText("abc12"); d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A five-character password is refused; six is the minimum.
        assertEquals("At least 6 characters", toast())
        np.setText("secret1"); d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Ui.waitFor { toast() == "Password updated" }
        assertFalse(d.isShowing)
        val u = b.supa.user("ravi@agents.local")!!
        // A successful change stores the new password and clears the must-change flag.
        assertEquals("secret1", u.getString("password")); assertFalse(u.getBoolean("must_change_pw"))
    }

    @Test fun watchListTakesUpToThreeMatches() {
        b.signIn("owner@books.local", "owner123")
        // Four open matches are dated one day apart, M1 earliest.
        val ids = (1..4).map { b.row("trading_sessions", "name" to "M$it", "teams" to JSONArray(listOf("A", "B")), "result" to "", "trade_date" to "2026-01-0$it").getString("id") }
        val w = host.createWidget(GtWidget::class.java, R.layout.widget_gt)
        val ll = a.findViewById<LinearLayout>(R.id.ll_matches)
        Ui.waitFor { ll.childCount == 4 }
        val boxes = (0 until 4).map { ll.getChildAt(it) as CheckBox }
        // The checkbox list runs newest first.
        assertEquals(listOf("M4", "M3", "M2", "M1"), boxes.map { it.text.toString() })
        boxes.take(3).forEach { it.performClick() }
        // The first three ticks fill widget slots m1 to m3 in list order.
        host.see(w, R.id.m3_title, "M2")
        assertEquals(listOf("M4", "M3"), listOf(host.text(w, R.id.m1_title), host.text(w, R.id.m2_title)))
        boxes[3].performClick()
        assertEquals("You can watch up to 3 matches", toast())
        assertFalse(boxes[3].isChecked)
        // The stored watch list holds the three checked ids, newest first, joined by commas.
        assertEquals(ids.reversed().take(3).joinToString(","), Prefs.get(b.app, "watch_matches"))
    }

    @Test fun togglesRedrawWidgetsAndLogoutSignsThemOut() {
        b.signIn("owner@books.local", "owner123")
        val m = b.row("trading_sessions", "name" to "", "team1" to "A", "team2" to "B", "result" to "", "trade_date" to "2026-01-01")
        b.row("match_sessions", "match_id" to m.getString("id"), "name" to "6 OVER", "result" to "")
        val gt = host.createWidget(GtWidget::class.java, R.layout.widget_gt)
        val se = host.createWidget(SessionWidget::class.java, R.layout.widget_session)
        // Before a lay start is set, the session widget's first row shows 1.
        host.see(se, R.id.se_r1, "1")
        a.findViewById<CompoundButton>(R.id.sw_dark).performClick()
        Ui.waitFor { host.getViewFor(gt).findViewById<TextView>(R.id.gt_brand).currentTextColor == 0xFF57C7D6.toInt() }
        a.findViewById<CheckBox>(R.id.cb_gt).performClick()
        a.findViewById<EditText>(R.id.in_layfrom).setText("20")
        click(R.id.btn_refresh)
        assertEquals("Saved — refreshing widgets", toast())
        host.see(gt, R.id.gt_empty, "Match GT — off")
        host.see(se, R.id.se_r1, "20")
        // With the lay start at 20, row 1 shows 20 and row 11 shows 30, which fits one run per
        // row: 20 + (11 − 1) = 30.
        assertEquals("30", host.text(se, R.id.se_r11))
        a.findViewById<CheckBox>(R.id.cb_session).performClick(); click(R.id.btn_refresh)
        host.see(se, R.id.se_empty, "Session — off")
        // Creating the service directly stands for live mode being on, so logout has a running
        // service to stop.
        Robolectric.buildService(LiveService::class.java).create()   // live mode is on
        click(R.id.btn_logout)
        assertEquals("Logged out", toast())
        assertEquals("Live mode is off", text(R.id.tv_live_status))
        assertEquals(ComponentName(b.app, LiveService::class.java), shadowOf(b.app as Application).nextStoppedService.component)
        host.see(gt, R.id.gt_empty, "Log in to the app"); host.see(se, R.id.se_empty, "Log in to the app")
        assertEquals("Not logged in", text(R.id.tv_status))
    }

    @Test fun addWidgetsPinsThroughTheLauncher() {
        Prefs.setBool(b.app, "mobile_ok", true)
        host.setRequestPinAppWidgetSupported(true)
        val ids = { c: Class<*> -> AppWidgetManager.getInstance(b.app).getAppWidgetIds(ComponentName(b.app, c)).size }
        click(R.id.btn_add_both)
        // Pinning is requested for GT first.
        assertEquals("Confirm the pop-up to add", toast())
        assertEquals(1, ids(GtWidget::class.java))
        // the launcher calls PinReceiver back, which asks for the Session widget
        Ui.waitFor { ids(SessionWidget::class.java) == 1 }
        click(R.id.btn_add_se)
        // Adding the Session widget alone pins one more Session widget and no GT.
        assertEquals(listOf(1, 2), listOf(ids(GtWidget::class.java), ids(SessionWidget::class.java)))
        host.setRequestPinAppWidgetSupported(false)
        click(R.id.btn_add_gt)
        assertEquals("Your launcher can't auto-add. Long-press the home screen → Widgets → Shree Shyam Book.", toast())
        // Without launcher pin support, no widget is added and the toast explains adding one by
        // hand.
        assertEquals(1, ids(GtWidget::class.java))
    }
}
