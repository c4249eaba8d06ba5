/*
 * Runs match and session declaration through the More menu of MainActivity and checks the ledger
 * lines and balances they post. setUp seeds parties A and B, with B carrying agent AG at shares of
 * 10, plus one live match m1 with three trades, one of them marked deleted. Each test opens a
 * fresh MainActivity, declares, and waits for the result to reach the stored row. It then compares
 * party_ledger rows as tuples and reads balances from the party_balances query.
 */
package com.gardetia.book

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeclareTest {
    private lateinit var b: Backend
    private lateinit var a: Activity

    @Before fun setUp() {
        b = Backend(); b.signIn("owner@books.local", "pw")
        b.row("parties", "name" to "A", "opening_balance" to 0)
        b.row("parties", "name" to "B", "opening_balance" to 100,
            "config" to JSONObject().put("agent", JSONObject().put("name", "AG").put("match", 10).put("session", 10)))
        b.row("trading_sessions", "id" to "m1", "team1" to "India", "team2" to "Aus", "result" to "", "trade_date" to "2026-12-16T10:00")
        b.row("trading_entries", "session_id" to "m1", "party_name" to "A", "team" to "India", "mode" to "L", "qty" to 1000, "rate" to 0.5)
        b.row("trading_entries", "session_id" to "m1", "party_name" to "B", "team" to "India", "mode" to "K", "qty" to 2000, "rate" to 0.5)
        // This trade is marked deleted, so declaration must leave it out; the expected figures
        // contain no Aus trade.
        b.row("trading_entries", "session_id" to "m1", "party_name" to "B", "team" to "Aus", "mode" to "L", "qty" to 900, "rate" to 1, "deleted" to true)
    }
    @After fun tearDown() = b.stop()

    private fun v(): View = a.window.decorView
    /**
     * Passes v as a function so Ui.click reads the current window after open() has replaced a.
     */
    private fun click(t: String) = Ui.click(::v, t)
    private fun open(item: String) { a = Robolectric.buildActivity(MainActivity::class.java).setup().get(); click("More"); click(item) }
    /**
     * Ledger rows as tuples of party, type, amount, entry date, ref and remark, in insertion
     * order.
     */
    private fun ledger() = b.supa.rows("party_ledger").map { listOf(it["party_name"], it["type"], it["amount"], it["entry_date"], it["ref"], it["remark"]) }
    /**
     * Reads the computed balance for one party; the expected values include the opening balance.
     */
    private fun bal(n: String) = Supa.getArray(b.app, "party_balances?select=name,balance&name=eq.$n").getJSONObject(0).getDouble("balance")

    @Test fun declareMatchPostsSettleLines() {
        open("Declare match"); click("Declare match")        // India, the first option
        Ui.waitFor { b.supa.rows("trading_sessions")[0].optString("result") == "India" }
        // India wins: A's L 1000@0.5 is +500 to the book → A −500; B's K 2000@0.5 is −1000 → B +1000,
        // the rest −1000 goes 10% to agent AG (−100); the deleted trade is left out
        val r = "MATCH India v Aus = India"
        // Numbers are converted to Double before comparing, so Int and Double amounts compare
        // equal.
        assertEquals(listOf(listOf("A", "paid", 500.0, "2026-12-16", "match:m1", r), listOf("B", "received", 1000.0, "2026-12-16", "match:m1", r),
            listOf("AG", "paid", 100.0, "2026-12-16", "match:m1", "$r (agent share of B)")), ledger().map { it.map { x -> (x as? Number)?.toDouble() ?: x } })
        // B's opening 100 plus the 1000 received gives 1100; A starts at 0, so paying 500 gives
        // −500.
        assertEquals(-500.0, bal("A"), 0.0); assertEquals(1100.0, bal("B"), 0.0)
    }

    @Test fun openSessionsBlockAndVoidPostsNothing() {
        // A result of one space and a null result both count as open, so the message names 2
        // sessions.
        b.row("match_sessions", "id" to "s1", "match_id" to "m1", "name" to "6 OV", "result" to " ")
        b.row("match_sessions", "id" to "s2", "match_id" to "m1", "name" to "10 OV", "result" to null)   // never declared
        open("Declare match"); click("Declare match")
        Ui.waitFor { Ui.withText(v(), "Declare all 2 open session(s) first.") != null }
        // Writing results straight into the stored session rows unblocks the match declaration.
        b.supa.table("match_sessions").forEach { it.put("result", "40") }
        // Index 2 of the first spinner is the Abandon option; an abandoned match posts no ledger
        // lines.
        Ui.all(v()).filterIsInstance<Spinner>()[0].setSelection(2)   // Abandon
        click("Declare match")
        Ui.waitFor { b.supa.rows("trading_sessions")[0].optString("result") == "Abandon" }
        assertEquals(0, b.supa.rows("party_ledger").size)
    }

    @Test fun declareSessionRefusesFractionThenPosts() {
        b.row("match_sessions", "id" to "s1", "match_id" to "m1", "name" to "6 OV", "result" to null, "session_date" to "2026-12-17")
        b.row("session_bets", "session_id" to "s1", "party_name" to "A", "mode" to "L", "run" to 40, "rate" to 1, "amount" to 1000)
        b.row("session_bets", "session_id" to "s1", "party_name" to "B", "mode" to "K", "run" to 40, "rate" to 1, "amount" to 500)
        open("Declare session"); click("Show sessions")
        Ui.waitFor { Ui.all(v()).any { it is EditText } }
        val run = Ui.all(v()).filterIsInstance<EditText>()[0]
        // 41.5 is refused with a toast before anything is written.
        run.setText("41.5"); click("Declare session")
        assertEquals("Enter the run as a whole number", ShadowToast.getTextOfLatestToast())
        run.setText("42"); click("Declare session")
        // Declaring the only open session leaves the list empty.
        Ui.waitFor { Ui.withText(v(), "No open sessions.") != null }
        assertEquals("42", b.supa.rows("match_sessions")[0].getString("result"))
        // run 42 ≥ 40: A's L pays the book +1000 → A −1000; B's K −500 → B +500, AG 10% of −500 → −50
        val r = "SESSION 6 OV = 42"
        assertEquals(listOf(listOf("A", "paid", 1000.0, "2026-12-17", "session:s1", r), listOf("B", "received", 500.0, "2026-12-17", "session:s1", r),
            listOf("AG", "paid", 50.0, "2026-12-17", "session:s1", "$r (agent share of B)")), ledger().map { it.map { x -> (x as? Number)?.toDouble() ?: x } })
        // B's opening 100 plus the 500 received gives 600.
        assertEquals(600.0, bal("B"), 0.0)
    }
}
