/*
 * Builds ledger, trade and bet rows directly in the backend, opens a report from the More menu,
 * and reads the report back line by line. In each report line the first cell holds a name or
 * label, and the cells after it hold amounts. Each report is checked for which rows it counts, how
 * it nets them, how it orders and formats them, and that deleted or out-of-range rows are skipped.
 */
package com.gardetia.book

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private lateinit var b: Backend
    private lateinit var a: MainActivity

    @Before fun setUp() { b = Backend(); b.signIn("owner@books.local", "pw") }
    @After fun tearDown() = b.stop()

    /**
     * A function so that each call reads the activity that open most recently built.
     */
    private fun v(): View = a.window.decorView
    /**
     * Passes a reference to v rather than a view, so the click always searches the current screen.
     */
    private fun click(t: String) = Ui.click(::v, t)
    /**
     * Each call builds a fresh MainActivity, so rows added beforehand are loaded by that screen.
     */
    private fun open(item: String) { a = Robolectric.buildActivity(MainActivity::class.java).setup().get(); click("More"); click(item) }
    private fun fields() = Ui.all(v()).filterIsInstance<EditText>()
    /** the texts of every line (a horizontal row) whose first cell reads [name] */
    private fun lines(name: String) = Ui.all(v()).filter { it is TextView && it !is Button && it.text.toString() == name }
        .map { (it.parent as LinearLayout).let { r -> if (r.orientation == LinearLayout.HORIZONTAL) Ui.texts(r) else listOf(name) } }
    private fun led(p: String, type: String, amt: Double, date: String, vararg more: Pair<String, Any?>) =
        b.row("party_ledger", "party_name" to p, "type" to type, "amount" to amt, "entry_date" to date, *more)

    @Test fun dayReportNetsTodayIntoDenaAndLena() {
        // Today's date is formatted with a US locale so the digits match how the ledger rows are
        // stored.
        val d = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        led("A", "received", 300.0, d); led("A", "paid", 100.0, d); led("B", "paid", 50.0, d)
        led("C", "received", 10.0, d); led("C", "paid", 10.0, d)       // nets to 0: in neither column
        // Both of these rows must be ignored: one is dated long ago and the other is flagged
        // deleted.
        led("A", "received", 999.0, "2000-01-01"); led("B", "paid", 7.0, d, "deleted" to true)
        open("Day report")
        Ui.waitFor { lines("Total").size == 2 }
        // A nets 300 − 100 = 200 on the received side, and B nets 50 on the paid side.
        assertEquals(listOf(listOf("A", "200.00")), lines("A")); assertEquals(listOf(listOf("B", "50.00")), lines("B"))
        assertEquals(emptyList<Any>(), lines("C"))
        // Each of the two columns ends with its own Total; the column holding A comes first in
        // view order.
        assertEquals(listOf(listOf("Total", "200.00"), listOf("Total", "50.00")), lines("Total"))
    }

    @Test fun findSaudaRefusesBlankThenFindsTradesAndBets() {
        b.row("trading_sessions", "id" to "m1", "team1" to "India", "team2" to "Aus", "type" to "T20")
        b.row("match_sessions", "id" to "s1", "match_id" to "m1", "name" to "6 OV")
        b.row("trading_entries", "session_id" to "m1", "party_name" to "RAM", "team" to "India", "mode" to "L", "qty" to 1000, "rate" to 0.5)
        b.row("session_bets", "session_id" to "s1", "party_name" to "Ramesh", "mode" to "K", "run" to 40, "rate" to 1, "amount" to 500)
        b.row("session_bets", "session_id" to "s1", "party_name" to "SHYAM", "mode" to "K", "run" to 40, "rate" to 1, "amount" to 500)
        open("Find sauda"); click("Search")
        assertEquals("Enter a party name", ShadowToast.getTextOfLatestToast())
        // The padded lowercase query still finds RAM and Ramesh but not SHYAM, giving two results.
        // The match is therefore trimmed, ignores case and accepts a name that only begins with
        // the query.
        fields()[0].setText(" ram "); click("Search")
        Ui.waitFor { Ui.withText(v(), "2 sauda(s)") != null }
        // A trade line shows the match label, then party, team, mode, rate and quantity with
        // thousands grouping.
        assert(Ui.withText(v(), "India v Aus (T20) — RAM · India L @ 0.5 · 1,000.00") != null)
        // A session bet also names its session after the match label, then shows mode, run, rate
        // and amount.
        assert(Ui.withText(v(), "India v Aus (T20) · 6 OV — Ramesh · K 40 @ 1 · 500.00") != null)
    }

    @Test fun fullMatchShowsEachPartysBookInNameOrder() {
        b.row("trading_sessions", "id" to "m1", "team1" to "India", "team2" to "Aus", "trade_date" to "2026-12-16")
        val t = { p: String, team: String, mode: String, q: Int, r: Double ->
            b.row("trading_entries", "session_id" to "m1", "party_name" to p, "team" to team, "mode" to mode, "qty" to q, "rate" to r) }
        t("bob", "India", "L", 100, 1.0)     // India +100, Aus −100
        t("Carl", "India", "K", 200, 0.5)    // India −100, Aus +200
        t("alice", "Aus", "L", 300, 2.0)     // Aus +600, India −300
        // The flag is set on the in-memory row just inserted, so this entry must not count.
        t("alice", "Aus", "L", 900, 9.0); b.supa.table("trading_entries").last().put("deleted", true)
        open("Full match")
        Ui.waitFor { lines("Total").isNotEmpty() }
        val names = Ui.texts(v()).filter { it in setOf("alice", "bob", "Carl") }
        // Names sort ignoring case: in a case-sensitive sort, Carl would come before alice and
        // bob.
        assertEquals(listOf("alice", "bob", "Carl"), names)
        // Totals add each column: India −300 + 100 − 100 = −300, and Aus 600 − 100 + 200 = 700.
        // Amounts here are shown without decimals.
        assertEquals(listOf(listOf("alice", "-300", "600"), listOf("bob", "100", "-100"), listOf("Carl", "-100", "200"), listOf("Total", "-300", "700")),
            (names + "Total").map { lines(it)[0] })
    }

    @Test fun dayClientNetsTheDateRange() {
        led("A", "received", 100.0, "2026-12-01"); led("A", "paid", 30.0, "2026-12-05"); led("B", "paid", 20.0, "2026-12-05")
        led("B", "received", 500.0, "2026-12-09"); led("C", "paid", 40.0, "2026-11-30")
        open("Day client"); fields()[0].setText("2026-12-01"); fields()[1].setText("2026-12-06"); click("Show")
        Ui.waitFor { lines("Total").size == 2 }
        // A nets 100 − 30 = 70, and the row on the range's first day counts. B keeps only its 20
        // paid: the later received 500 falls outside the range.
        assertEquals(listOf(listOf("A", "70.00")), lines("A")); assertEquals(listOf(listOf("B", "20.00")), lines("B"))
        // C's only row is dated before the range starts.
        assertEquals(emptyList<Any>(), lines("C"))
        assertEquals(listOf(listOf("Total", "70.00"), listOf("Total", "20.00")), lines("Total"))
    }

    /** transfers as the ledger tab saves them: two rows sharing a hawala ref, each naming the other party */
    private fun transfer(from: String, to: String, amt: Double, date: String, ref: String) {
        led(from, "received", amt, date, "counterpart" to to, "ref" to ref, "remark" to "cash")
        led(to, "paid", amt, date, "counterpart" to from, "ref" to ref, "remark" to "cash")
    }

    @Test fun connectAndHawalaListTransfers() {
        transfer("A", "B", 500.0, "2026-12-01", "hawala:1"); transfer("B", "A", 200.0, "2026-12-02", "hawala:2")
        transfer("A", "C", 70.0, "2026-12-01", "hawala:3"); led("A", "paid", 5.0, "2026-12-01")
        // Lowercase party names still match A and B.
        open("Connect"); fields()[0].setText("a"); fields()[1].setText("b"); click("Show")
        Ui.waitFor { lines("Net").isNotEmpty() }
        // A's side: +500 received on the 1st, −200 paid on the 2nd
        assertEquals(listOf(listOf("2026-12-01 · received · cash", "500.00"), listOf("2026-12-02 · paid · cash", "200.00"), listOf("Net", "300.00")),
            listOf("2026-12-01 · received · cash", "2026-12-02 · paid · cash", "Net").map { lines(it)[0] })
        click("More"); click("Hawala"); fields()[0].setText("2026-12-01"); click("Load")
        Ui.waitFor { Ui.withText(v(), "HAWALA — 2026-12-01") != null }
        // Each transfer is listed once, from the party whose row is the received one, and only
        // transfers on the loaded date appear.
        assertEquals(listOf("A → B · 500.00 · cash", "A → C · 70.00 · cash"), Ui.texts(v()).filter { "→" in it })
    }
}
