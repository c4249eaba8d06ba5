/*
 * Drives MainActivity's panels with Robolectric: sign-in routing by role, the bottom tabs, booking
 * trades and session bets, editing and deleting the latest entry, refusing incomplete input, and
 * resizing the ladder panel. seed() signs in as the owner and stores party RAM with a self share
 * of 10, the live match m1 and its live session s1. Expected GT and ladder cells are recomputed
 * with Calc.gtBox and Settle.sessionNP from the stored rows, so the tests check what the screen
 * shows and which rows are written.
 */
package com.gardetia.book

import android.app.AlertDialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainPanelTest {
    private lateinit var b: Backend
    private lateinit var a: MainActivity
    /**
     * A getter, so each use reads the window of the most recently opened activity.
     */
    private val v: View get() = a.window.decorView
    /**
     * RAM's config: status Regular, with match and session self shares of 10.
     */
    private val cfg = JSONObject().put("status", "Regular").put("self", JSONObject().put("match", 10).put("session", 10))

    @Before fun setUp() { b = Backend() }
    @After fun tearDown() = b.stop()

    private fun open() { a = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private fun click(t: String) = Ui.withText(v, t)!!.performClick()
    /**
     * Takes the last matching view because each page's heading repeats its tab label, and the tab
     * bar comes later in the view order.
     */
    private fun tab(t: String) = Ui.all(v).filterIsInstance<TextView>().last { it.text.toString() == t }.performClick()
    private fun edits(root: View) = Ui.all(root).filterIsInstance<EditText>()
    /**
     * The values that follow a row's label, read from the label's parent; null if the label is
     * absent.
     */
    private fun cells(label: String) = Ui.withText(v, label)?.let { Ui.texts(it.parent as View).drop(1) }
    private val refused = "Enter party, amount and rate"
    /**
     * Returns the refusal text if it is on screen, otherwise null.
     */
    private fun st() = Ui.texts(v).firstOrNull { it == refused }

    /** an owner with party RAM, live match m1 (India v Australia) and its live session s1 */
    private fun seed() {
        b.signIn("owner@books.local", "pw")
        b.row("parties", "name" to "RAM", "config" to cfg)
        b.row("trading_sessions", "id" to "m1", "team1" to "India", "team2" to "Australia", "result" to "", "trade_date" to "2026-12-16")
        b.row("match_sessions", "id" to "s1", "match_id" to "m1", "name" to "6 OVER", "commission_type" to "test", "result" to "")
    }

    @Test fun signInRoutesByRole() {
        b.user("owner@books.local", "pw"); b.user("ravi@agents.local", "pw")
        open()
        click("Log in")
        // With both fields empty, the message appears as the last text on screen.
        assertEquals("Enter username and password", Ui.texts(v).last())
        // Only the bare name is entered here, and the owner lands on the live-book home with five
        // tabs.
        edits(v)[0].setText("owner"); edits(v)[1].setText("pw"); click("Log in")
        Ui.waitFor { Ui.withText(v, "Live book") != null }
        assertEquals(listOf("Home", "Match", "Session", "Ledger", "More"), Ui.texts(v).takeLast(5))
        // Logging out before reopening makes the second activity start at the sign-in form.
        Supa.logout(a)
        open()
        edits(v)[0].setText("ravi@agents.local"); edits(v)[1].setText("pw"); click("Log in")
        Ui.waitFor { shadowOf(a).nextStartedActivity?.component?.className == AgentBookActivity::class.java.name }
    }

    @Test fun tabsSwitchPagesAndHomeOpensTheLiveBook() {
        seed(); open()
        // Each page's first text is its title, which matches the tab name.
        for (t in listOf("Match", "Session", "More", "Home")) { tab(t); assertEquals(t, Ui.texts(v).first()) }
        click("Live book")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(BookPageActivity::class.java.name, i.component!!.className)
        // The book page is opened with sub_view set to true.
        assertEquals(true, i.getBooleanExtra("sub_view", false))
    }

    /**
     * Expected GT from every stored trade. Calc.gtBox is given all rows, deleted ones included,
     * along with an empty partner list.
     */
    private fun gt() = Calc.gtBox(listOf("India", "Australia"), JSONArray(b.supa.rows("trading_entries")), JSONArray(b.supa.rows("parties")), JSONArray())
        .gt.map { WidgetRender.inr(it) }

    /** fills the trade dialog's side (0 = L, 1 = K) and presses that side's button */
    private fun trade(side: Int, party: String, qty: String, rate: String) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog holds three fields per side in the order party, quantity, rate. drop(side*3)
        // starts at the chosen side, and zip stops after three fields.
        edits(d.window!!.decorView).drop(side * 3).zip(listOf(party, qty, rate)).forEach { (e, t) -> e.setText(t) }
        d.getButton(if (side == 0) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun matchTabBooksATradeAndShowsTheBook() {
        seed(); open(); tab("Match")
        Ui.waitFor { Ui.withText(v, "Trade Australia") != null }
        // A K of 1000 at 0.5 on Australia, entered on side 1.
        click("Trade Australia"); trade(1, "RAM", "1000", "0.5")
        Ui.waitFor { b.supa.rows("trading_entries").size == 1 && cells("GT") == gt() }
        val r = b.supa.rows("trading_entries")[0]
        assertEquals(listOf("m1", "RAM", "Australia", "K", 1000, 0.5), listOf("session_id", "party_name", "team", "mode", "qty", "rate").map { r[it] })
        // Worked numbers: 900 = 1000 × 0.9 and −450 = −500 × 0.9.
        assertEquals(listOf(WidgetRender.inr(900.0), WidgetRender.inr(-450.0)), cells("GT"))   // less RAM's 10% self share
    }

    @Test fun recentTradeIsModifiedAndDeleted() {
        seed()
        val t = b.row("trading_entries", "session_id" to "m1", "party_name" to "RAM", "team" to "India", "mode" to "L", "qty" to 1000, "rate" to 0.5)
        open(); tab("Match")
        Ui.waitFor { Ui.withText(v, "Modify") != null }
        // Modify reopens the dialog for the latest trade, and saving updates that row in place, so
        // there is still only one row.
        click("Modify"); trade(0, "RAM", "3000", "0.5")
        Ui.waitFor { b.supa.rows("trading_entries")[0].getDouble("qty") == 3000.0 && cells("GT") == gt() }
        assertEquals(1, b.supa.rows("trading_entries").size)
        // Delete sets the deleted flag but keeps the row with the same id; with no other trade,
        // both GT cells are 0.00.
        click("Delete")
        Ui.waitFor { b.supa.rows("trading_entries")[0].optBoolean("deleted") && cells("GT") == gt() }
        assertEquals(List(2) { WidgetRender.inr(0.0) }, cells("GT"))
        assertEquals(t["id"], b.supa.rows("trading_entries")[0]["id"])
    }

    /** the net per run on screen as "run:np", and as Settle computes it for runs [from]..[from]+10 */
    private fun ladder() = (Ui.withText(v, "NP")?.parent?.parent as LinearLayout?)?.let { Ui.texts(it).drop(2).chunked(2).map { r -> r.joinToString(":") } }
    /**
     * Unlike gt(), this filters out deleted bets before calling Settle.sessionNP.
     */
    private fun expected(from: Int) = (from..from + 10).map {
        "$it:" + WidgetRender.inr(Settle.sessionNP(JSONArray(b.supa.rows("session_bets").filter { r -> !r.optBoolean("deleted") }),
            it, mapOf("ram" to cfg), "test", JSONArray())) }

    /**
     * The session page's first four inputs are party, run, rate and amount, in that order.
     */
    private fun bet(party: String, run: String, rate: String, amount: String) {
        edits(v).zip(listOf(party, run, rate, amount)).forEach { (e, t) -> e.setText(t) }; click("Save bet")
    }

    @Test fun sessionTabBooksABetAndShowsTheNetPerRun() {
        seed(); open(); tab("Session")
        Ui.waitFor { Ui.withText(v, "NP") != null }
        bet("RAM", "50", "1", "1000")
        // A bet at run 50 puts the ladder at runs 45 to 55.
        Ui.waitFor { b.supa.rows("session_bets").size == 1 && ladder() == expected(45) }
        val r = b.supa.rows("session_bets")[0]
        assertEquals(listOf("s1", "RAM", "L", 50, 1, 1000), listOf("session_id", "party_name", "mode", "run", "rate", "amount").map { r[it] })
        // Index 4 is run 49, below the bet's run. The net there is −1000, shown as −900 once RAM's
        // 10 self share is applied.
        assertEquals("49:" + WidgetRender.inr(-900.0), ladder()!![4])
    }

    @Test fun recentBetIsModifiedAndDeleted() {
        seed()
        // A K bet at run 30, so the ladder starts at 25.
        b.row("session_bets", "session_id" to "s1", "party_name" to "RAM", "mode" to "K", "run" to 30, "rate" to 1, "amount" to 500)
        open(); tab("Session")
        Ui.waitFor { Ui.withText(v, "Modify") != null }
        click("Modify")
        // Modify loads the bet's party, run, rate and amount into the first four inputs.
        assertEquals(listOf("RAM", "30", "1", "500"), edits(v).take(4).map { it.text.toString() })
        edits(v)[3].setText("800"); click("Save bet")
        Ui.waitFor { b.supa.rows("session_bets")[0].getDouble("amount") == 800.0 && ladder() == expected(25) }
        // Modify, then Delete that bet: the next save books a new bet
        click("Modify"); click("Delete")
        // With the only bet deleted, the ladder falls back to starting at run 1.
        Ui.waitFor { b.supa.rows("session_bets")[0].optBoolean("deleted") && ladder() == expected(1) }
        bet("RAM", "40", "1", "300")
        // The new bet at 40 is a second row and puts the ladder at 35; the deleted row stays
        // flagged.
        Ui.waitFor { b.supa.rows("session_bets").size == 2 && ladder() == expected(35) }
        assertTrue(b.supa.rows("session_bets")[0].optBoolean("deleted"))
    }

    @Test fun missingPartyAmountOrRateIsRefused() {
        seed(); open(); tab("Session")
        Ui.waitFor { Ui.withText(v, "NP") != null }
        // Each case leaves out party, rate or amount in turn, while run stays filled.
        for (f in listOf(listOf("", "50", "1", "100"), listOf("RAM", "50", "", "100"), listOf("RAM", "50", "1", ""))) {
            bet(f[0], f[1], f[2], f[3]); assertEquals(refused, st())
        }
        tab("Match")
        Ui.waitFor { Ui.withText(v, "Trade India") != null }
        click("Trade India"); trade(0, "RAM", "", "0.5")
        assertEquals(refused, st())
        // None of the refused saves wrote a row.
        assertEquals(0, b.supa.rows("session_bets").size + b.supa.rows("trading_entries").size)
    }

    @Test fun ladderHandleResizesWithinItsBounds() {
        seed(); open(); tab("Session")
        val handle = Ui.withText(v, "═══")!!
        // The resizable panel is the view just before the handle in its parent.
        val panel = (handle.parent as LinearLayout).let { it.getChildAt(it.indexOfChild(handle) - 1) } as FrameLayout
        // Each drag starts at y = 100 and moves by dy, sending down, move and up events straight
        // to the handle.
        fun drag(dy: Float) = listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dy, MotionEvent.ACTION_UP to dy)
            .forEach { (act, y) -> handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, 5f, 100f + y, 0)) }
        // The height starts at dp(220) and grows by the raw 50 pixels dragged; very large drags
        // clamp it at dp(480) and dp(80).
        drag(50f); assertEquals(a.dp(220) + 50, panel.layoutParams.height)
        drag(5000f); assertEquals(a.dp(480), panel.layoutParams.height)
        drag(-5000f); assertEquals(a.dp(80), panel.layoutParams.height)
    }
}
