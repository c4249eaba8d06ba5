/*
 * Drives the book page through Robolectric against a seeded Backend signed in as the owner. It
 * checks three behaviours: the live-match pills and their GT row, the eleven-run session ladder
 * with its manual lay-from start, and the timed refresh that runs only while the page is resumed.
 * Expected cells are not worked out by hand. They are rebuilt from Calc.gtTrue, Settle.sessionNP
 * and WidgetRender.inr over the same rows, so each test checks what the page shows and selects,
 * not the arithmetic. Each test seeds rows before building the activity, because the first load
 * reads them.
 */
package com.gardetia.book

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The match book (pills + GT), the session ladder with its lay-from start, and the 5 s refresh. */
@RunWith(RobolectricTestRunner::class)
class BookPageBookTest {
    private lateinit var b: Backend
    @Before fun setUp() { b = Backend(); b.signIn("owner@books.local", "owner123") }
    @After fun tearDown() = b.stop()

    /**
     * Two party configs with different self shares (10 and 20) and different inc and comm_session
     * values, so mixing up the two parties changes the expected cells.
     */
    private val ram = JSONObject("""{"status":"Regular","self":{"match":10,"session":10},
        "inc":{"comm_match":2,"comm_match_type":"losing"},"comm_session":{"test":1}}""")
    private val shyam = JSONObject("""{"status":"Booky","self":{"match":20,"session":20},
        "inc":{"comm_match":1,"comm_match_type":"turnover"},"comm_session":{"test":0.5}}""")
    /**
     * One partner with 10 for match and session. The first two tests store it in settings and also
     * pass it to Calc and Settle; the refresh test stores none and passes an empty array.
     */
    private val partners = JSONArray("""[{"name":"P1","match":10,"session":10}]""")
    /**
     * Inserts the two party rows and also returns them, so each call adds two more parties; each
     * test calls it once.
     */
    private fun parties() = JSONArray(listOf(b.row("parties", "name" to "RAM", "config" to ram),
        b.row("parties", "name" to "SHYAM", "config" to shyam)))
    /**
     * A match row with an empty result is treated as live by the page; passing a result marks it
     * settled, as the Kenya match shows.
     */
    private fun match(t1: String, t2: String, date: String, result: String = "") = b.row("trading_sessions", "name" to "",
        "team1" to t1, "team2" to t2, "teams" to JSONArray(listOf(t1, t2)), "type" to "T20", "result" to result, "trade_date" to date)
    private fun trade(m: JSONObject, party: String, team: String, mode: String, qty: Int, rate: Double) = b.row("trading_entries",
        "session_id" to m.getString("id"), "party_name" to party, "team" to team, "mode" to mode, "qty" to qty, "rate" to rate)
    private fun bet(s: JSONObject, party: String, mode: String, run: Int, rate: Double, amount: Int) = b.row("session_bets",
        "session_id" to s.getString("id"), "party_name" to party, "mode" to mode, "run" to run, "rate" to rate, "amount" to amount)

    private fun texts(a: BookPageActivity, id: Int) = Ui.texts(a.findViewById(id))
    /**
     * The GT table flattened in the page's layout order: an empty corner cell, the team names,
     * then "GT" followed by one formatted value per team.
     */
    private fun gtRow(teams: List<String>, trades: List<JSONObject>, parties: JSONArray): List<String> =
        listOf("") + teams + "GT" + Calc.gtTrue(teams, JSONArray(trades), parties, partners).map { WidgetRender.inr(it) }
    /**
     * Advances the main looper's clock by five seconds, the refresh interval, so one scheduled
     * reload fires.
     */
    private fun idle5s() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    /** Lets every load already queued on the page's executor finish and paint. */
    private fun settle(a: BookPageActivity) {
        (BookPageActivity::class.java.getDeclaredField("exec").apply { isAccessible = true }.get(a) as ExecutorService).submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun pillsSelectALiveMatchAndGtIsCalcGtTrue() {
        val ps = parties(); b.row("settings", "partners" to partners)
        // m1 has the later trade date, so it is expected first and is selected by default; m2
        // becomes the second pill.
        val m1 = match("India", "Australia", "2026-12-16"); val m2 = match("England", "Pakistan", "2026-12-15")
        match("Kenya", "Oman", "2026-12-17", result = "Kenya")
        val t1 = listOf(trade(m1, "RAM", "India", "L", 10000, 0.85))
        val t2 = listOf(trade(m2, "RAM", "England", "L", 10000, 0.85), trade(m2, "SHYAM", "Pakistan", "K", 20000, 1.2))
        val a = Robolectric.buildActivity(BookPageActivity::class.java).setup().get()
        // newest live match first; the settled one gets no pill
        Ui.waitFor { texts(a, R.id.bp_gt) == gtRow(listOf("India", "Australia"), t1, ps) }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bp_match_pick_wrap).visibility)
        assertEquals(listOf("India v Australia (T20)", "England v Pakistan (T20)"), texts(a, R.id.bp_match_pills))
        // Clicking a pill stores the match id under the sel_match preference and reloads the GT
        // for that match.
        Ui.withText(a.findViewById(R.id.bp_match_pills), "England v Pakistan (T20)")!!.performClick()
        assertEquals(m2.getString("id"), Prefs.get(a, "sel_match"))
        Ui.waitFor { texts(a, R.id.bp_gt) == gtRow(listOf("England", "Pakistan"), t2, ps) }
        assertEquals("MATCH BOOK · England v Pakistan (T20)", a.findViewById<TextView>(R.id.bp_gt_band).text.toString())
    }

    @Test fun ladderPricesElevenRunsAndLayFromClearsWhenTheRunMovesUp() {
        val ps = parties(); b.row("settings", "partners" to partners)
        val m = match("India", "Australia", "2026-12-16")
        val s = b.row("match_sessions", "match_id" to m.getString("id"), "name" to "6 OVER IND", "commission_type" to "Test", "result" to "")
        val bets = arrayListOf(bet(s, "RAM", "L", 48, 1.0, 5000), bet(s, "SHYAM", "K", 50, 0.9, 2000))
        // Configs keyed by lowercase party name, which is the key form sessionNP is given here.
        val cfg = (0 until ps.length()).associate { ps.getJSONObject(it).getString("name").lowercase() to ps.getJSONObject(it).getJSONObject("config") }
        // Expected ladder: eleven rows from start to start+10, each holding the run and its
        // formatted net from Settle.sessionNP. The bets are passed newest first, since the list is
        // appended to in insertion order.
        fun ladder(start: Int) = (start until start + 11).map { r ->
            listOf("$r", WidgetRender.inr(Settle.sessionNP(JSONArray(bets.reversed()), r, cfg, "test", partners))) }
        // Drops the RUN and NP header cells and pairs the remaining cells as run and value.
        fun shown(a: BookPageActivity) = texts(a, R.id.bp_ladder).filter { it != "RUN" && it != "NP" }.chunked(2)
        val a = Robolectric.buildActivity(BookPageActivity::class.java).setup().get()
        // auto start: newest bet's run 50 − 5
        Ui.waitFor { shown(a) == ladder(45) }
        // Tapping the ladder band opens the lay-from dialog. Entering 40 and confirming replaces
        // the automatic start of 45, and the band text echoes the new start.
        a.findViewById<View>(R.id.bp_ladder_band).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        Ui.all(d.window!!.decorView).filterIsInstance<EditText>().first().setText("40")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Ui.waitFor { shown(a) == ladder(40) }
        assert(a.findViewById<TextView>(R.id.bp_ladder_band).text.endsWith("lay-from 40 ⚙"))
        // a newer bet at a higher run → the next refresh drops the manual start
        bets.add(bet(s, "RAM", "L", 53, 1.0, 1000))
        // After the next five-second refresh the start becomes 53 − 5 = 48, and the stored layfrom
        // preference is reset to "0".
        idle5s()
        Ui.waitFor { shown(a) == ladder(48) }
        assertEquals("0", Prefs.get(a, "layfrom"))
    }

    @Test fun refreshesEvery5sWhileResumed() {
        val ps = parties(); val m = match("India", "Australia", "2026-12-16")
        val ctl = Robolectric.buildActivity(BookPageActivity::class.java).setup(); val a = ctl.get()
        val teams = listOf("India", "Australia")
        // With one match and no trades, both GT values format as 0.00.
        Ui.waitFor { texts(a, R.id.bp_gt) == listOf("") + teams + listOf("GT", "0.00", "0.00") }
        assertEquals(View.GONE, a.findViewById<View>(R.id.bp_match_pick_wrap).visibility)   // one live match
        // settle runs first so the initial load has finished before the trade is written; after
        // that, only the five-second refresh can show the trade.
        settle(a); val t = trade(m, "RAM", "India", "L", 10000, 0.85)
        idle5s()
        Ui.waitFor { texts(a, R.id.bp_gt) == listOf("") + teams + "GT" +
            Calc.gtTrue(teams, JSONArray().put(t), ps, JSONArray()).map { WidgetRender.inr(it) } }
        settle(a); val before = texts(a, R.id.bp_gt)
        // After the pause, a second trade is written and fifteen seconds pass, which is three
        // refresh intervals. An unchanged GT shows that no reload ran while the page was paused.
        ctl.pause(); trade(m, "SHYAM", "Australia", "K", 20000, 1.2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); settle(a)
        assertEquals(before, texts(a, R.id.bp_gt))
    }
}
