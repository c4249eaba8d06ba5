/*
 * Checks the odds card on the book page against stubbed odds and score feeds. It covers which
 * event is shown by default; how back and lay prices, the score line and the two session markets
 * render; and how the event picker changes the choice. The helpers write market records into
 * b.odds keyed by feed and id, and the page is opened only after signing in. The picker's choice
 * comes back through the odds_event preference, which the page reads again on resume.
 */
package com.gardetia.book

import android.view.View
import android.widget.TextView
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

/** The odds card: match prices, score, the two session markets, and picking the event. */
@RunWith(RobolectricTestRunner::class)
class BookPageOddsTest {
    private lateinit var b: Backend
    @Before fun setUp() { b = Backend() }
    @After fun tearDown() = b.stop()

    /**
     * Builds a JSONObject from pairs so that nested feed records read as literals.
     */
    private fun obj(vararg kv: Pair<String, Any>) = JSONObject().apply { for ((k, v) in kv) put(k, v) }
    /**
     * One price level per side, each with size 100.
     */
    private fun prices(back: Double, lay: Double) = obj("back" to JSONArray().put(obj("price" to back, "size" to 100)),
        "lay" to JSONArray().put(obj("price" to lay, "size" to 100)))
    /**
     * p must hold four prices: back and lay for runner 1, then back and lay for runner 2; fewer
     * throws an index error. runnersData maps selection ids 1 and 2 to the team names.
     */
    private fun match(id: String, eid: String, a: String, bn: String, inPlay: Boolean, vararg p: Double) =
        b.odds.put("stub-odds", "Betfair", id, obj("sportId" to "4", "marketType" to "MATCH_ODDS", "isClosed" to "0",
            "isSettlement" to "0", "isVoid" to "0", "exEventId" to eid, "eventTime" to "2026-12-16T14:00:00.000Z",
            "runnersData" to obj("1" to a, "2" to bn), "oddsData" to obj("inPlay" to inPlay, "status" to "OPEN",
                "runners" to JSONArray().put(obj("selectionId" to 1, "price" to prices(p[0], p[1])))
                    .put(obj("selectionId" to 2, "price" to prices(p[2], p[3]))))))
    /**
     * A line market with a single runner whose back price is yes and lay price is no. The
     * assertions expect no in the left cell and yes in the right.
     */
    private fun line(id: String, eid: String, name: String, status: String, yes: Double, no: Double) =
        b.odds.put("stub-odds", "Fancy", id, obj("exEventId" to eid, "marketType" to "Linemarket", "marketName" to name,
            "oddsData" to obj("status" to status, "runners" to JSONArray().put(obj("price" to prices(yes, no))))))

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test fun oddsCardShowsTheEventAndPickerChangesIt() {
        match("1.1", "E1", "India", "Australia", true, 1.85, 1.87, 2.14, 2.18)
        match("1.2", "E2", "England", "Pakistan", false, 2.0, 2.02, 1.9, 1.92)
        line("9.1", "E1", "1st Innings 6 Over Line", "OPEN", 52.0, 50.0)
        line("9.2", "E1", "1st Innings 20 Over Line", "SUSPENDED", 171.0, 169.0)
        line("9.3", "E1", "1st Innings 10 Over Line", "OPEN", 84.0, 82.0)
        // A score record for E1 only, so the live strip shows for the in-play match and not for
        // E2.
        b.odds.put("stub-score", "cricketScore", "E1", obj("eventId" to "E1", "slider" to JSONArray().put(obj("slider" to "1",
            "score" to obj("teamInfo" to obj("team1Name" to "India", "team1Abbreviation" to "IND"),
                "scoreItems" to JSONArray().put(obj("teamName" to "India", "scoreData" to JSONArray()
                    .put(obj("displayText" to "SCORE", "value" to "45/1")).put(obj("displayText" to "OVS", "value" to "5.2/20"))
                    .put(obj("iconName" to "bat-ball", "value" to "bat")))),
                "statusCommentry" to "India chose to bat. Last 6 balls: 1 4 0")))))
        // Sign-in comes after the stubs and before the page starts; unlike the other page tests,
        // setUp here does not sign in.
        b.signIn("owner@books.local", "owner123")
        val ctl = Robolectric.buildActivity(BookPageActivity::class.java).setup(); val a = ctl.get()
        // no odds_event yet → the first match (in play first)
        Ui.waitFor { text(a, R.id.bp_event_name) == "India v Australia" && text(a, R.id.bp_s1t).isNotEmpty() }
        assertEquals(listOf("India", "1.85", "1.87", "Australia", "2.14", "2.18"),
            listOf(R.id.bp_aName, R.id.bp_aBack, R.id.bp_aLay, R.id.bp_bName, R.id.bp_bBack, R.id.bp_bLay).map { text(a, it) })
        // The team abbreviation replaces the team name, and the overs total after the slash is
        // dropped.
        assertEquals("IND 45/1 (5.2)", text(a, R.id.bp_sc1))
        // The full stop after the toss text becomes a dot separator, and "Last 6 balls" is
        // shortened.
        assertEquals("India chose to bat  ·  Last 6: 1 4 0", text(a, R.id.bp_sc2))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bp_live).visibility)
        // pickSessionNames(1, 5.2): the 6-over and 20-over lines (the 20 is suspended → locks), not the 10
        assertEquals(listOf("6 OVER", "50", "52", "LAMBI", "🔒", "🔒"),
            listOf(R.id.bp_s1t, R.id.bp_s1no, R.id.bp_s1yes, R.id.bp_s2t, R.id.bp_s2no, R.id.bp_s2yes).map { text(a, it) })

        // Tapping the event area starts OddsPickerActivity, and the started intent is used to
        // build the picker. The page is paused first, matching the order in which a real launch
        // runs.
        a.findViewById<View>(R.id.bp_event).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(OddsPickerActivity::class.java.name, next.component!!.className)
        ctl.pause()
        val p = Robolectric.buildActivity(OddsPickerActivity::class.java, next).setup().get()
        Ui.waitFor { Ui.texts(p.window.decorView).any { it.startsWith("England v Pakistan") } }
        Ui.all(p.window.decorView).filterIsInstance<TextView>().first { it.text.startsWith("England v Pakistan") }.performClick()
        // The choice is stored as the event id, and the picker finishes itself.
        assertEquals("E2", Prefs.get(a, "odds_event")); assert(p.isFinishing)

        // Resuming reloads with E2. Its prices show 2.0 as "2" but 1.9 as "1.90", and the live
        // strip hides because E2 is not in play and has no score.
        ctl.resume()
        Ui.waitFor { text(a, R.id.bp_event_name) == "England v Pakistan" }
        assertEquals(listOf("2", "2.02", "1.90", "1.92"), listOf(R.id.bp_aBack, R.id.bp_aLay, R.id.bp_bBack, R.id.bp_bLay).map { text(a, it) })
        assertEquals(View.GONE, a.findViewById<View>(R.id.bp_live).visibility)
    }
}
