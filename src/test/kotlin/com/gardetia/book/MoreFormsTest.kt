/*
 * Exercises the forms reached from the More menu of MainActivity: clients, matches, sessions,
 * agents, partners, capital account and password. Every helper finds views by their visible text
 * in the current decor view and waits until they appear, because screens load and redraw
 * asynchronously. A form's input is located as the sibling right after its label. Each test drives
 * the screens by clicks, typing and synthetic swipes, then checks both the shown text and the rows
 * the backend holds.
 */
package com.gardetia.book

import android.app.AlertDialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MoreFormsTest {
    private lateinit var b: Backend
    private lateinit var a: MainActivity
    /**
     * A getter rather than a stored value, so it always reads the decor view of the activity most
     * recently started.
     */
    private val v: View get() = a.window.decorView

    @Before fun setUp() {
        b = Backend(); b.signIn("owner@books.local", "pw")
        // Seeds a settings row owned by the signed-in user, with an empty partners list and a zero
        // opening capital, for the forms to read and update.
        b.row("settings", "owner" to b.supa.user("owner@books.local")!!.getString("id"), "partners" to JSONArray(), "capital_name" to "Capital Account", "opening_capital" to 0)
    }
    @After fun tearDown() = b.stop()

    private fun start() { a = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private fun click(text: String, root: View = v) {
        // Only clickable TextViews whose text matches exactly are found, and the search is limited
        // to root. A lookup scoped to a row's container therefore hits that row's button and no
        // same-named view elsewhere.
        val find = { Ui.all(root).firstOrNull { it.isClickable && (it as? TextView)?.text?.toString() == text } }
        Ui.waitFor { find() != null }; find()!!.performClick()
    }
    private fun more(item: String) { click("More"); click(item) }
    private fun field(label: String): EditText {
        // Relies on each form placing its EditText directly after its label inside the same
        // parent; any other layout makes the cast fail.
        shows(label); val l = Ui.withText(v, label)!!; val p = l.parent as ViewGroup
        return p.getChildAt(p.indexOfChild(l) + 1) as EditText
    }
    /**
     * EditTexts are excluded, so text the test has typed into a field cannot satisfy the wait.
     */
    private fun shows(text: String) = Ui.waitFor { Ui.all(v).any { it !is EditText && (it as? TextView)?.text?.toString() == text } }
    private fun toasted(t: String) = Ui.waitFor { ShadowToast.getTextOfLatestToast() == t }
    private fun settings() = b.supa.rows("settings").single()
    /**
     * The label's grandparent is the swipeable row. Its parent in turn holds the Modify and Delete
     * buttons, which is why the tests search that container.
     */
    private fun rowOf(name: String) = Ui.withText(v, name)!!.parent.parent as View
    private fun swipe(c: View) {
        val t = SystemClock.uptimeMillis()
        // Down at x 400, moves to 200 and 40, up at 40: a 360-pixel leftward drag. All four events
        // share one down time, so they form a single gesture.
        for ((act, x) in listOf(MotionEvent.ACTION_DOWN to 400f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_UP to 40f))
            c.dispatchTouchEvent(MotionEvent.obtain(t, t, act, x, 10f, 0))
    }

    @Test fun clientsListSwipeAndDelete() {
        b.row("parties", "name" to "RAM", "opening_balance" to 0)
        b.row("parties", "name" to "SHYAM", "opening_balance" to -500)
        b.row("parties", "name" to "CASH", "is_capital" to true)
        start(); more("Clients")
        shows("3 parties · swipe a row left for Modify / Delete")
        // Balances render with two decimals and a status word: zero reads settled, and −500 reads
        // lena.
        assertTrue(Ui.texts(v).containsAll(listOf("0.00  settled", "-500.00  lena")))
        val ram = rowOf("RAM"); val shyam = rowOf("SHYAM")
        swipe(ram); assertTrue(ram.translationX < 0); assertTrue(a.openSwipeFg === ram)
        // Opening a second row closes the first: only one row stays swiped open at a time.
        swipe(shyam); assertEquals(0f, ram.translationX); assertTrue(a.openSwipeFg === shyam)

        // a pending balance refuses; a settled party is deleted after the confirmation
        click("Delete", shyam.parent as View)
        assertEquals("SHYAM has a pending balance of -500.00 — settle it first", ShadowToast.getTextOfLatestToast())
        click("Delete", ram.parent as View)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toasted("Client \"RAM\" deleted ✓")
        // After RAM is removed, the remaining rows keep their insertion order.
        assertEquals(listOf("SHYAM", "CASH"), b.supa.rows("parties").map { it.getString("name") })

        // the capital account has no Delete; a tap opens its form
        shows("CASH"); assertNull(Ui.withText(rowOf("CASH").parent as View, "Delete"))
        rowOf("CASH").performClick()
        assertEquals("CASH", field("Party name").text.toString())

        // The lowercase query still finds SHYAM, so the search ignores case.
        more("Clients"); field("Search").setText("shy"); click("Search")
        shows("1 parties · swipe a row left for Modify / Delete"); assertTrue("SHYAM" in Ui.texts(v) && "RAM" !in Ui.texts(v))
        // This party is added after the screen opened. The next search finds it, so each search
        // reads the backend again, and a query containing a space matches a two-word name.
        b.row("parties", "name" to "OM PRAKASH"); field("Search").setText("om p"); click("Search")
        shows("1 parties · swipe a row left for Modify / Delete"); assertTrue("OM PRAKASH" in Ui.texts(v))
    }

    @Test fun clientFormAddsAndUpdates() {
        start(); more("Clients"); click("Add client"); click("Save client")
        shows("Enter a party name")
        field("Party name").setText("gopal"); field("Opening balance").setText("250")
        field("Agent name (from your agents list)").setText("ravi")
        click("Save client")
        // The typed name is stored in upper case.
        toasted("Client \"GOPAL\" added ✓")
        shows("Capital account")   // back on More
        val p = b.supa.rows("parties").single()
        // The agent name keeps its typed case and is nested under config.agent.name.
        assertEquals(listOf("GOPAL", 250.0, "ravi"), listOf(p.getString("name"), p.getDouble("opening_balance"), p.getJSONObject("config").getJSONObject("agent").getString("name")))

        more("Clients"); click("Add client"); field("Party name").setText("Gopal"); click("Save client")
        // "Gopal" is refused because "GOPAL" already exists, so the duplicate check ignores case.
        shows("That party already exists")

        more("Clients"); shows("GOPAL"); swipe(rowOf("GOPAL")); click("Modify", rowOf("GOPAL").parent as View)
        // The stored 250.0 is shown in the form without decimals.
        assertEquals("250", field("Opening balance").text.toString())
        field("Phone").setText("98100"); click("Update client")
        toasted("Client \"GOPAL\" updated ✓")
        shows("1 parties · swipe a row left for Modify / Delete")
        // Updating changes the existing row instead of adding a second one.
        assertEquals("98100", b.supa.rows("parties").single().getString("phone"))
    }

    @Test fun newMatchAndNewSession() {
        // Creating a session with no match yet is refused.
        start(); more("New session"); click("Create session")
        shows("Pick a match")
        more("New match"); click("Save match")
        shows("Enter Team 1 and Team 2")
        field("Team 1").setText("India"); field("Team 2").setText("England")
        Ui.all(v).filterIsInstance<Spinner>().single().setSelection(2)    // TEST
        click("Save match")
        toasted("Match saved ✓")
        val m = b.supa.rows("trading_sessions").single()
        // The trade date is the activity's own today() value, and the type is the spinner entry at
        // index 2.
        assertEquals(listOf("India", "England", "TEST", a.today()), listOf(m.getString("team1"), m.getString("team2"), m.getString("type"), m.getString("trade_date")))
        // The teams array holds both teams plus a third DRW entry.
        assertEquals("""["India","England","DRW"]""", m.getJSONArray("teams").toString())

        more("New session"); shows("Session name")
        // The match spinner labels a match as team1 v team2 with the type in brackets.
        assertEquals("India v England (TEST)", Ui.all(v).filterIsInstance<Spinner>().first().selectedItem); click("Create session")
        shows("Enter a session name")
        field("Session name").setText("6 OVER"); click("Create session")
        toasted("Session created ✓")
        val s = b.supa.rows("match_sessions").single()
        // A new session links to the match id, keeps its name as typed and starts with an empty
        // commission_type.
        assertEquals(listOf(m.getString("id"), "6 OVER", ""), listOf(s.getString("match_id"), s.getString("name"), s.getString("commission_type")))
        shows("Capital account")
    }

    @Test fun agentsPartnersCapitalAndPassword() {
        start(); more("Agents"); shows("No agents yet.")
        field("New agent name").setText("ravi"); click("Add agent")
        // Agents are kept as a JSON array inside the single settings row.
        shows("ravi"); assertEquals("""["ravi"]""", settings().getJSONArray("agents").toString())

        more("Partners"); shows("No partners yet.")
        field("Name").setText("P1"); field("Match %").setText("10"); field("Session %").setText("5"); click("Add partner")
        // Percentages left blank are shown and stored as 0.
        shows("P1 — Match 10% · Session 5% · Abandon 0% · Tie 0% · AKD 0%")
        val pt = settings().getJSONArray("partners").getJSONObject(0)
        assertEquals(listOf("P1", 10.0, 5.0, 0.0), listOf(pt.getString("name"), pt.getDouble("match"), pt.getDouble("session"), pt.getDouble("akd")))

        more("Capital account"); assertEquals("Capital Account", field("Capital account name").text.toString())
        field("Capital account name").setText("Cash Box"); field("Opening capital").setText("5000"); click("Save")
        toasted("Settings saved ✓")
        assertEquals("Cash Box" to 5000.0, settings().getString("capital_name") to settings().getDouble("opening_capital"))

        more("Change password")
        for ((p1, p2, msg) in listOf(Triple("abc", "abc", "Use at least 4 characters"), Triple("abcd", "abce", "Passwords don't match"))) {
            // The click is scoped to the form's container, so it hits the submit button rather
            // than another clickable view with the same label.
            field("New password").setText(p1); field("Repeat new password").setText(p2); click("Change password", field("New password").parent as View)
            shows(msg)
        }
        // Only the repeat field is retyped; the new-password field still holds the last loop
        // value, so both now match.
        field("Repeat new password").setText("abcd"); click("Change password", field("New password").parent as View)
        toasted("Password changed ✓")
        assertEquals("abcd", b.supa.user("owner@books.local")!!.getString("password"))
    }
}
