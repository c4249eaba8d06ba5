package com.gardetia.book

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

/** Robolectric's AppWidgetManager leaves updateAppWidget(ComponentName, …) to the system service
 *  (a no-op here); a launcher applies it to every placed widget of that provider. */
@Implements(AppWidgetManager::class)
class WidgetHost : ShadowAppWidgetManager() {
    @Implementation fun updateAppWidget(provider: ComponentName, views: RemoteViews) {
        // The update is posted rather than applied at once, so it lands when Ui.waitFor idles the
        // main looper. The widget ids are looked up when the post runs.
        Handler(Looper.getMainLooper()).post { updateAppWidget(getAppWidgetIds(provider), views) }
    }

    /** the text of view [id] in widget [w], or null when it is hidden */
    fun text(w: Int, id: Int): String? = getViewFor(w)?.findViewById<View>(id)?.takeIf { shown(it) }?.let { (it as? TextView)?.text?.toString() ?: "" }

    /** waits until widget [w] shows [text] in view [id] */
    fun see(w: Int, id: Int, text: String) = try { Ui.waitFor { text(w, id) == text } }
        catch (e: AssertionError) { throw AssertionError("no \"$text\" in " + getViewFor(w)?.let { Ui.texts(it) }) }
    /**
     * A view counts as shown only when it and every parent that is a View are VISIBLE. The
     * recursion ends at the first parent that is not a View.
     */
    private fun shown(v: View): Boolean = v.visibility == View.VISIBLE && (v.parent as? View)?.let { shown(it) } ?: true
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetHost::class])
class WidgetTest {
    private val b = Backend()
    private val host = shadowOf(AppWidgetManager.getInstance(b.app)) as WidgetHost
    @After fun end() = b.stop()

    /**
     * Adds a live match (blank result) with both team fields and a teams array, and returns the
     * row's id.
     */
    private fun match(t1: String, t2: String, date: String) =
        b.row("trading_sessions", "name" to "", "team1" to t1, "team2" to t2, "teams" to JSONArray(listOf(t1, t2)), "result" to "", "trade_date" to date).getString("id")
    private fun trade(m: String, party: String, team: String, mode: String, qty: Int, rate: Double) =
        b.row("trading_entries", "session_id" to m, "party_name" to party, "team" to team, "mode" to mode, "qty" to qty, "rate" to rate)
    /** the 11 ladder rows as "run:net" */
    private fun ladder(w: Int) = Ui.texts(host.getViewFor(w).findViewById(R.id.se_rows)).chunked(2).map { it.joinToString(":") }
    private fun tap(w: Int, id: Int) { host.getViewFor(w).findViewById<View>(id).performClick() }

    @Test fun matchGtOwnerShowsWatchedMatchesAndChipsToggleThem() {
        b.signIn("owner@books.local", "owner123")
        // C v D has the later trade date, so it counts as the newest.
        val ab = match("A", "B", "2026-01-01"); val cd = match("C", "D", "2026-01-02")
        trade(ab, "RAM", "A", "L", 10, 1.5)               // A +15, B -10
        trade(cd, "RAM", "C", "L", 100, 2.0)              // C +200, D -100
        trade(cd, "SHYAM", "D", "K", 50, 3.0)             // D -150, C +50
        val w = host.createWidget(GtWidget::class.java, R.layout.widget_gt)
        // no watch list: the newest live match only
        host.see(w, R.id.m1_title, "C v D")
        // C: +200 from RAM and +50 from SHYAM gives 250. D: -100 and -150 gives -250.
        assertEquals(listOf("250.00", "-250.00"), listOf(host.text(w, R.id.m1_v1), host.text(w, R.id.m1_v2)))
        // Null means the second match block is hidden.
        assertNull(host.text(w, R.id.m2_block))
        // The chips list the live matches, newest trade date first.
        assertEquals(listOf("C v D", "A v B"), listOf(host.text(w, R.id.gt_c1), host.text(w, R.id.gt_c2)))
        // With no watch list, this tap swaps the single shown match to A v B: A is 10×1.5 = 15 and
        // B is -10.
        tap(w, R.id.gt_c2)
        host.see(w, R.id.m1_title, "A v B")
        assertEquals(listOf("15.00", "-10.00"), listOf(host.text(w, R.id.m1_v1), host.text(w, R.id.m1_v2)))
        // Tapping the other chip now adds C v D, so both blocks show in the order they were
        // picked. Their ids are joined by commas in watch_matches.
        tap(w, R.id.gt_c1)
        host.see(w, R.id.m2_title, "C v D")
        assertEquals("A v B", host.text(w, R.id.m1_title))
        assertEquals("$ab,$cd", Prefs.get(b.app, "watch_matches"))
    }

    @Test fun declaredWatchedMatchesFreeTheirSlots() {
        b.signIn("owner@books.local", "owner123")
        // three matches were watched, and all three have been declared since
        val old = (1..3).map { b.row("trading_sessions", "team1" to "A$it", "team2" to "B$it", "result" to "A$it", "trade_date" to "2026-01-0$it").getString("id") }
        Prefs.set(b.app, "watch_matches", old.joinToString(","))
        // C v D (01-05) is newer than E v F (01-04), so E v F takes the second chip.
        match("C", "D", "2026-01-05"); val ef = match("E", "F", "2026-01-04")
        val w = host.createWidget(GtWidget::class.java, R.layout.widget_gt)
        host.see(w, R.id.gt_c2, "E v F")
        tap(w, R.id.gt_c2)
        host.see(w, R.id.m1_title, "E v F")
        // The three declared ids are gone from the list, and only the tapped match is kept.
        assertEquals(ef, Prefs.get(b.app, "watch_matches"))
    }

    @Test fun sessionOwnerShowsLadderChipsPickAndRefresh() {
        b.signIn("owner@books.local", "owner123")
        val m = match("A", "B", "2026-01-01")
        val s6 = b.row("match_sessions", "match_id" to m, "name" to "6 OVER", "result" to "").getString("id")
        val s10 = b.row("match_sessions", "match_id" to m, "name" to "10 OVER", "result" to "").getString("id")
        b.row("session_bets", "session_id" to s6, "party_name" to "RAM", "mode" to "L", "run" to 20, "rate" to 1, "amount" to 10)
        b.row("session_bets", "session_id" to s10, "party_name" to "RAM", "mode" to "K", "run" to 38, "rate" to 2, "amount" to 50)
        b.row("session_bets", "session_id" to s10, "party_name" to "SHYAM", "mode" to "L", "run" to 40, "rate" to 1, "amount" to 100)
        val w = host.createWidget(SessionWidget::class.java, R.layout.widget_session)
        // newest live session; the ladder centres on its latest bet (run 40): 35..45
        host.see(w, R.id.se_title, "SESSION — 10 OVER")
        // These are the expected nets per run. RAM's K at 38 gives -50 from 38 up and +100 below.
        // SHYAM's L at 40 gives +100 from 40 up and -100 below. At run 39: -50 - 100 = -150.
        val k38 = { r: Int -> if (r >= 38) -50.0 else 100.0 }; val l40 = { r: Int -> if (r >= 40) 100.0 else -100.0 }
        assertEquals((35..45).map { "$it:" + WidgetRender.inr(k38(it) + l40(it)) }, ladder(w))
        // The session chips are listed newest first.
        assertEquals(listOf("10 OVER", "6 OVER"), listOf(host.text(w, R.id.se_c1), host.text(w, R.id.se_c2)))
        tap(w, R.id.se_c2)
        host.see(w, R.id.se_title, "SESSION — 6 OVER")
        // 6 OVER centres on its one bet at run 20, so the ladder runs 15..25: +10 from 20 up and
        // -10 below.
        assertEquals((15..25).map { "$it:" + (if (it >= 20) "10.00" else "-10.00") }, ladder(w))
        // The picked session is stored under sel_session.
        assertEquals(s6, Prefs.get(b.app, "sel_session"))
        // a tap on the widget redraws it from the rows as they are now
        synchronized(b.supa) { b.supa.table("trading_sessions")[0].put("result", "A") }
        // Only this tap makes the widget redraw. With the match declared no live session is left,
        // so the empty message shows and the title is hidden.
        tap(w, R.id.se_root)
        host.see(w, R.id.se_empty, "No updates available")
        assertNull(host.text(w, R.id.se_title))
    }

    /**
     * Signs in as the agent ravi, and names ravi in config.agent for two clients. RAM gets 10% of
     * match and 20% of session, and SHYAM gets 50% and 0%. Returns a new live match.
     */
    private fun agent(): String {
        b.signIn("ravi@agents.local", "agent123")
        fun party(n: String, match: Int, session: Int) = b.row("parties", "name" to n,
            "config" to JSONObject().put("agent", JSONObject().put("name", "ravi").put("match", match).put("session", session)))
        party("RAM", 10, 20); party("SHYAM", 50, 0)
        return match("A", "B", "2026-01-01")
    }

    @Test fun matchGtAgentShowsShareAndClientRows() {
        val m = agent()
        trade(m, "RAM", "A", "L", 100, 2.0)     // RAM: A +200, B -100
        trade(m, "SHYAM", "B", "K", 40, 2.5)    // SHYAM: A +40, B -100
        val w = host.createWidget(GtWidget::class.java, R.layout.widget_gt)
        // Per team this gives A = 0.1×200 + 0.5×40 = 40 and B = 0.1×(-100) + 0.5×(-100) = -60.
        host.see(w, R.id.m1_title, "Your share — all")
        // 10% of RAM's book plus 50% of SHYAM's
        assertEquals(listOf("A", "B", "40.00", "-60.00"), listOf(R.id.m1_t1, R.id.m1_t2, R.id.m1_v1, R.id.m1_v2).map { host.text(w, it) })
        // The service's list factory is built directly and loaded with onDataSetChanged. Each row
        // is inflated into a spare FrameLayout to read its texts, and empty texts are dropped.
        val f = Robolectric.buildService(GtClientsService::class.java).create().get().onGetViewFactory(Intent())
        f.onDataSetChanged()
        val rows = (0 until f.count).map { Ui.texts(f.getViewAt(it).apply(b.app, FrameLayout(b.app))).filter { t -> t.isNotEmpty() } }
        // The client rows show each client's full totals, not the agent's share.
        assertEquals(listOf(listOf("RAM  (10%)", "A", "B", "GT", "200.00", "-100.00"),
            listOf("SHYAM  (50%)", "A", "B", "GT", "40.00", "-100.00")), rows)
    }

    @Test fun sessionAgentShowsShareLadder() {
        val m = agent()
        trade(m, "RAM", "A", "L", 100, 2.0)     // the agent's matches are those its clients trade in
        val s = b.row("match_sessions", "match_id" to m, "name" to "20 OVER", "result" to "").getString("id")
        b.row("session_bets", "session_id" to s, "party_name" to "RAM", "mode" to "L", "run" to 40, "rate" to 1, "amount" to 100)
        // The ladder below is expected to start at this layfrom run.
        Prefs.set(b.app, "layfrom", "35")
        val w = host.createWidget(SessionWidget::class.java, R.layout.widget_session)
        // RAM's L 40 bet (amount 100, rate 1) at a 20% session share gives 20.00 from run 40 up
        // and -20.00 below.
        host.see(w, R.id.se_title, "SESSION — 20 OVER  (your share)")
        // 20% of RAM's +100 / -100
        assertEquals((35..45).map { "$it:" + (if (it >= 40) "20.00" else "-20.00") }, ladder(w))
    }
}
