/*
 * Checks live mode end to end. SettingsActivity starts LiveService on resume, and the service
 * posts one notification summarizing the match GT and the latest session's net around its run. A
 * later trade appears after a five-second tick in both the notification and a GT widget, and
 * switching live mode off stops the service. WidgetHost is installed as the shadow of
 * AppWidgetManager so the test can create a widget and read its views.
 */
package com.gardetia.book

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Looper
import android.widget.CompoundButton
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetHost::class])
class LiveServiceTest {
    /**
     * Created per test instance, so each test gets a fresh backend.
     */
    private val b = Backend()
    private val host = shadowOf(AppWidgetManager.getInstance(b.app)) as WidgetHost
    @After fun end() = b.stop()

    @Test fun liveModeNotifiesSummaryAndKeepsWidgetsUpdating() {
        b.signIn("owner@books.local", "owner123")
        Prefs.setBool(b.app, "mobile_ok", true)   // what a sign-in with mobile access stores
        val m = b.row("trading_sessions", "name" to "", "team1" to "A", "team2" to "B", "type" to "T20", "result" to "", "trade_date" to "2026-01-01").getString("id")
        // Each trade is RAM laying qty at rate 2 on one team.
        val trade = { team: String, qty: Int -> b.row("trading_entries", "session_id" to m, "party_name" to "RAM", "team" to team, "mode" to "L", "qty" to qty, "rate" to 2) }
        trade("A", 100)   // A +200, B -100
        val s = b.row("match_sessions", "match_id" to m, "name" to "6 OVER", "result" to "").getString("id")
        b.row("session_bets", "session_id" to s, "party_name" to "RAM", "mode" to "L", "run" to 40, "rate" to 1, "amount" to 100)
        // The widget is created before the service starts so its updates can be checked later.
        val w = host.createWidget(GtWidget::class.java, R.layout.widget_gt)

        // the settings screen starts live mode on resume; the system then runs the service
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val started = shadowOf(b.app as Application).nextStartedService
        assertEquals(ComponentName(b.app, LiveService::class.java), started.component)
        // Robolectric only records the start request, so the test builds the service from the
        // recorded intent and calls create and onStartCommand itself.
        val svc = Robolectric.buildService(LiveService::class.java, started).create().startCommand(0, 1)
        assert(LiveService.isRunning(b.app))
        val nm = shadowOf(b.app.getSystemService(NotificationManager::class.java))
        // Joins the notification title and text with "|"; single() also requires that exactly one
        // notification exists.
        val note = { nm.allNotifications.single().extras.let { it.getString(Notification.EXTRA_TITLE) + "|" + it.getCharSequence(Notification.EXTRA_TEXT) } }
        // latest bet at run 40: the summary line shows runs 38..42
        Ui.waitFor { note().endsWith("6 OVER   38:-100.00   39:-100.00   40:100.00   41:100.00   42:100.00") }
        assertEquals("A v B (T20)|GT   A 200.00    B -100.00\n6 OVER   38:-100.00   39:-100.00   40:100.00   41:100.00   42:100.00", note())
        // Pausing and resuming refreshes the status line now that the service is running.
        screen.pause().resume()
        assertEquals("Live mode is ON — updating with no delay", screen.get().findViewById<TextView>(R.id.tv_live_status).text.toString())

        // a new trade shows on the next tick in the notification and on the widget
        trade("B", 50)    // B +100, A -50
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // A: 200 − 50 = 150; B: −100 + 100 = 0.
        Ui.waitFor { note().contains("GT   A 150.00    B 0.00") }
        host.see(w, R.id.m1_v1, "150.00")

        // turning live mode off stops the service
        screen.get().findViewById<CompoundButton>(R.id.sw_live).performClick()
        // Turning the switch off records a stop request for LiveService; destroy is then called by
        // hand, as create was.
        assertEquals(ComponentName(b.app, LiveService::class.java), shadowOf(b.app as Application).nextStoppedService.component)
        svc.destroy()
        assertFalse(LiveService.isRunning(b.app))
        // The status line updates after a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("Live mode is off", screen.get().findViewById<TextView>(R.id.tv_live_status).text.toString())
    }
}
