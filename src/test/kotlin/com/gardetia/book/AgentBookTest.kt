/*
 * Robolectric tests of AgentBookActivity, the book an agent sees for his clients. Each test seeds
 * a fresh Backend with parties, matches, trades and session bets, opens the activity and reads
 * table rows through Ui. A row is found by its label cell, whose siblings hold values formatted by
 * WidgetRender.inr, so expected numbers go through the same formatter. Background loads post to
 * the main looper, so every check waits through Ui.waitFor, and polling is driven by idling the
 * looper for two seconds of fake time.
 */
package com.gardetia.book

import android.os.Looper
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentBookTest {
    private lateinit var b: Backend

    @Before fun setUp() { b = Backend() }
    @After fun tearDown() = b.stop()

    /** Agent ravi: A names him in config.agent (match 20, session 10), B in config.agents (50, 50), C not at all. */
    private fun seed() {
        b.signIn("ravi@agents.local", "agent123")
        // cfg puts the agent object straight under the key "agent" but wraps it in an array under
        // any other key, so A covers the single form and B the list form.
        val cfg = { k: String, m: Int, s: Int -> JSONObject().put("status", "Regular").let {
            val ag = JSONObject().put("name", "Ravi").put("match", m).put("session", s)
            if (k == "agent") it.put(k, ag) else it.put(k, JSONArray().put(ag)) } }
        b.row("parties", "name" to "A", "config" to cfg("agent", 20, 10))
        b.row("parties", "name" to "B", "config" to cfg("agents", 50, 50))
        b.row("parties", "name" to "C", "config" to JSONObject().put("status", "Regular"))
        b.row("trading_sessions", "id" to "m2", "name" to "Eng v SA", "teams" to JSONArray().put("England").put("SA"), "result" to "", "trade_date" to "2026-12-15")
        // m1 has an empty name but team1 and team2, while m2 has a name and a teams array, so both
        // ways of giving teams are loaded.
        b.row("trading_sessions", "id" to "m1", "name" to "", "team1" to "India", "team2" to "Australia", "result" to "", "trade_date" to "2026-12-16")
        trade("m1", "A", "India", "L", 1000, 0.5)      // A: India +500, Australia -1000
        trade("m1", "C", "India", "K", 5000, 1.0)      // not ravi's client
        trade("m2", "B", "England", "K", 200, 1.0)     // B: England -200, SA +200
        b.row("match_sessions", "id" to "s1", "match_id" to "m1", "name" to "6 OVER", "result" to "")
        b.row("match_sessions", "id" to "s2", "match_id" to "m1", "name" to "10 OVER", "result" to "")
        b.row("session_bets", "session_id" to "s1", "party_name" to "A", "mode" to "L", "run" to 5, "rate" to 1, "amount" to 100)
        b.row("session_bets", "session_id" to "s1", "party_name" to "B", "mode" to "K", "run" to 8, "rate" to 1, "amount" to 200)
    }

    private fun trade(m: String, p: String, team: String, mode: String, qty: Int, rate: Double) =
        b.row("trading_entries", "session_id" to m, "party_name" to p, "team" to team, "mode" to mode, "qty" to qty, "rate" to rate)

    /**
     * setup() creates, starts and resumes the activity, so its first load begins at once; the
     * decor view is the root for every look-up.
     */
    private fun open() = Robolectric.buildActivity(AgentBookActivity::class.java).setup().get().window.decorView

    /** The value cells of the [nth] table row labelled [label]. */
    private fun row(v: View, label: String, nth: Int = 0): List<String>? =
        Ui.all(v).filter { it is android.widget.TextView && it.text.toString() == label }.getOrNull(nth)
            ?.let { c -> (c.parent as LinearLayout).let { r -> Ui.texts(r).drop(1) } }

    /**
     * Expected values go through the app's own formatter so they compare equal to the cell text.
     */
    private fun inr(vararg v: Double) = v.map { WidgetRender.inr(it) }

    @Test fun opensOnFirstLiveMatchAndSwitches() {
        seed()
        val v = open()
        Ui.waitFor { row(v, "A  (20%)") != null }
        assertEquals(inr(100.0, -200.0), row(v, "Your share — all"))   // 20% of A's totals
        assertEquals(inr(500.0, -1000.0), row(v, "A  (20%)"))
        assertFalse(Ui.texts(v).any { it.startsWith("C  (") })   // C is not his client
        // Only B traded in m2, so after the switch the share is 50% of B's -200 and +200.
        Ui.withText(v, "Eng v SA")!!.performClick()
        Ui.waitFor { row(v, "B  (50%)") != null }
        assertEquals(inr(-100.0, 100.0), row(v, "Your share — all"))
        assertEquals(inr(-200.0, 200.0), row(v, "B  (50%)"))
        // A has no trades in m2, so his row must be gone.
        assertFalse("A  (20%)" in Ui.texts(v))
    }

    @Test fun sessionPillShowsElevenRuns() {
        seed()
        val v = open()
        Ui.waitFor { Ui.withText(v, "6 OVER") != null && Ui.withText(v, "10 OVER") != null }
        Ui.withText(v, "6 OVER")!!.performClick()
        // Opening a session replaces the match table with a runs ladder whose header is the
        // session name followed by "— runs".
        Ui.waitFor { Ui.withText(v, "6 OVER — runs") != null }
        // A at 10%: -100 below run 5, +100 from 5; B at 50%: +200 below run 8, -200 from 8.
        val a = (1..11).map { if (it >= 5) 100.0 else -100.0 }
        val bb = (1..11).map { if (it >= 8) -200.0 else 200.0 }
        // The ladder's own combined row is the second "Your share — all". For run 1: -100 × 0.1 +
        // 200 × 0.5 = 90; for run 8: 100 × 0.1 - 200 × 0.5 = -90.
        assertEquals((0..10).map { WidgetRender.inr(a[it] * 0.1 + bb[it] * 0.5) }, row(v, "Your share — all", 1))
        // Client rows show full amounts, labelled with the session share (A's 10%) rather than the
        // match share.
        assertEquals(inr(*a.toDoubleArray()), row(v, "A  (10%)"))
        assertEquals(inr(*bb.toDoubleArray()), row(v, "B  (50%)"))
    }

    /** The combined row follows Settle: D names Ravi after Z (10%), E keeps 20% himself, F pays agent commission. */
    @Test fun shareFollowsTheSettlementRules() {
        b.signIn("ravi@agents.local", "agent123")
        val ravi = { pct: Int -> JSONObject().put("name", "Ravi").put("match", pct).put("session", pct) }
        // Z is listed before Ravi in D's agents array.
        b.row("parties", "name" to "D", "config" to JSONObject().put("agents", JSONArray().put(JSONObject().put("name", "Z").put("match", 10).put("session", 10)).put(ravi(40))))
        b.row("parties", "name" to "E", "config" to JSONObject().put("agent", ravi(30)).put("self", JSONObject().put("match", 20).put("session", 20)))
        b.row("parties", "name" to "F", "config" to JSONObject().put("agent", ravi(40))
            .put("inc", JSONObject().put("comm_match_type", "losing").put("comm_match", 2).put("comm_agent", 1))
            .put("comm_session", JSONObject().put("test", 2)).put("comm_session_agent", JSONObject().put("test", 1)))
        b.row("trading_sessions", "id" to "m1", "team1" to "India", "team2" to "Australia", "result" to "", "trade_date" to "2026-12-16")
        trade("m1", "D", "India", "K", 3000, 1.0); trade("m1", "E", "India", "K", 5000, 1.0); trade("m1", "F", "India", "L", 1000, 1.0)
        // The session's commission_type "Test" lines up with the lower-case "test" entries in F's
        // comm_session and comm_session_agent, and the session figures below count F's
        // commissions.
        b.row("match_sessions", "id" to "s1", "match_id" to "m1", "name" to "6 OVER", "commission_type" to "Test", "result" to "")
        // D lays at run 5, E backs at 8 and F lays at 5; E stakes 200, the others 100.
        for ((p, mode, run) in listOf(Triple("D", "L", 5), Triple("E", "K", 8), Triple("F", "L", 5)))
            b.row("session_bets", "session_id" to "s1", "party_name" to p, "mode" to mode, "run" to run, "rate" to 1, "amount" to if (p == "E") 200 else 100)
        val v = open()
        Ui.waitFor { row(v, "F  (40%)") != null }
        // India wins: D 40% of (-3000 less Z's 10%) = -1080, E 30% of 80% of -5000 = -1200,
        // F 10 agent commission + 40% of (1000 - 20 commission) = 402; Australia: 1080 + 1200 - 400
        assertEquals(inr(-1878.0, 1880.0), row(v, "Your share — all"))
        // A client row keeps his raw totals: D's -3000 and +3000, not the 40% share.
        assertEquals(inr(-3000.0, 3000.0), row(v, "D  (40%)"))
        Ui.withText(v, "6 OVER")!!.performClick()
        Ui.waitFor { Ui.withText(v, "6 OVER — runs") != null }
        // below 5: D -36, E +48, F 1 - 40% of 102 = -39.8; 5 to 7: 36 + 48 + (1 + 40% of 98); from 8: 36 - 48 + 40.2
        assertEquals((1..11).map { WidgetRender.inr(if (it < 5) -27.8 else if (it < 8) 124.2 else 28.2) }, row(v, "Your share — all", 1))
    }

    @Test fun refreshesEveryTwoSeconds() {
        seed()
        val v = open()
        Ui.waitFor { row(v, "A  (20%)") != null }
        // Repeating A's trade doubles his totals, so only a reload can show 200 and -400 for the
        // share and 1000 and -2000 for his row.
        trade("m1", "A", "India", "L", 1000, 0.5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Ui.waitFor { row(v, "Your share — all") == inr(200.0, -400.0) }
        assertEquals(inr(1000.0, -2000.0), row(v, "A  (20%)"))
    }

    /** [earlier] picks with the token expired and Supa's refresh held, so its calls wait; [now] picks
     *  after a fresh sign-in and its book [shows]; then the earlier pick's replies land, last. */
    private fun lateReplies(earlier: () -> Unit, now: () -> Unit, shows: () -> Boolean) {
        // Reflection reaches Supa's private refreshLock. Holding its monitor stops any refresh of
        // the expired token, while the fresh login lets the second pick load without one.
        synchronized(Supa::class.java.getDeclaredField("refreshLock").apply { isAccessible = true }.get(Supa)!!) {
            // The half-second sleep lets the earlier pick's calls get under way before the new
            // login.
            b.supa.expireTokens(); earlier(); Thread.sleep(500)
            Supa.login(b.app, "ravi@agents.local", "agent123"); now()
            Ui.waitFor(cond = shows)
        }
        // Once the lock is released, the sleep and idle let the stalled replies arrive and post,
        // so the caller's assertions see whether they were applied.
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun lateRepliesForAnEarlierPickAreDropped() {
        seed()
        val v = open()
        Ui.waitFor { Ui.withText(v, "6 OVER") != null }
        lateReplies({ Ui.withText(v, "6 OVER")!!.performClick() }, { Ui.withText(v, "10 OVER")!!.performClick() }) { Ui.withText(v, "10 OVER — runs") != null }
        // The late 6 OVER ladder must not replace the 10 OVER one.
        assertNull(Ui.withText(v, "6 OVER — runs"))
        // m1 has an empty name, so its pill is found as the text ending in "Australia".
        val m1 = Ui.texts(v).first { it.endsWith("Australia") }
        lateReplies({ Ui.withText(v, m1)!!.performClick() }, { Ui.withText(v, "Eng v SA")!!.performClick() }) { row(v, "B  (50%)") != null }
        // The late m1 replies must bring back neither A's row nor m1's session pills, and the
        // share stays B's -100 and +100.
        assertNull(row(v, "A  (20%)"))
        assertNull(Ui.withText(v, "6 OVER"))
        assertEquals(inr(-100.0, 100.0), row(v, "Your share — all"))
    }

    @Test fun repaintsKeepTheTablesScrolledSideways() {
        seed()
        val v = open()
        Ui.waitFor { Ui.withText(v, "6 OVER") != null }
        Ui.withText(v, "6 OVER")!!.performClick()
        Ui.waitFor { Ui.withText(v, "6 OVER — runs") != null }
        // The lambda climbs three parents from a row label to the HorizontalScrollView and runs
        // again on each call, so it finds whichever table is current.
        val table = { Ui.withText(v, "A  (10%)")!!.parent.parent.parent as HorizontalScrollView }
        val t = table(); t.scrollTo(300, 0)
        assertEquals(300, t.scrollX)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))   // the poll repaints
        // Requires a different table instance, proving the poll rebuilt it, still scrolled to 300.
        Ui.waitFor { table() !== t && table().scrollX == 300 }
    }

    /**
     * Without sign-in the prompt shows at once; signed in with no rows the empty message appears;
     * with agentFunction cleared the test expects the load to fail.
     */
    @Test fun noTokenNoMatchesAndFailedCall() {
        assertEquals("Please log in first.", Ui.withText(open(), "Please log in first.")?.text)
        b.signIn("ravi@agents.local", "agent123")
        val empty = open()
        Ui.waitFor { Ui.withText(empty, "No live matches with your clients right now.") != null }
        b.supa.agentFunction = null
        val failed = open()
        Ui.waitFor { Ui.withText(failed, "Couldn't load. Reopen to retry.") != null }
    }
}
