/*
 * Walks one party's ledger screen in MainActivity: filtering the party list, posting a plain paid
 * entry, and posting a received transfer that also writes a matching row for the counterpart. Each
 * step is checked three ways: the balance line on screen, the party_ledger rows stored in the
 * backend, and the history line added to the screen.
 */
package com.gardetia.book

import android.view.View
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LedgerTest {
    private lateinit var b: Backend

    @Before fun setUp() { b = Backend() }
    @After fun tearDown() = b.stop()

    /**
     * Finds an input by its label. The EditText must be the view right after the label in the same
     * parent, or the cast fails.
     */
    private fun field(v: View, label: String): EditText {
        val l = Ui.withText(v, label)!!; val p = l.parent as android.view.ViewGroup
        return p.getChildAt(p.indexOfChild(l) + 1) as EditText
    }

    private fun click(v: View, text: String) = Ui.withText(v, text)!!.performClick()

    @Test fun entryAndTransferOnAPartysLedger() {
        b.signIn("owner@books.local", "pw")
        b.row("parties", "name" to "RAM", "opening_balance" to 1000)
        b.row("parties", "name" to "RAJU", "opening_balance" to 0)
        b.row("parties", "name" to "SHYAM", "opening_balance" to 0)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val v = a.window.decorView
        click(v, "Ledger")
        // Waits for all three seeded parties to load before typing a filter.
        Ui.waitFor { a.parties.length() == 3 }
        // The filter "ra" matches RAM and RAJU but not SHYAM.
        field(v, "Party").setText("ra")
        assertTrue(Ui.texts(v).containsAll(listOf("RAM", "RAJU")) && "SHYAM" !in Ui.texts(v))
        click(v, "RAM")
        // With an opening balance of 1000 the line reads 1,000.00 dena; paying 300 then brings it
        // to 700.00.
        Ui.waitFor { Ui.withText(v, "Balance 1,000.00  dena") != null }

        // a plain entry: paid 300 lowers the balance
        field(v, "Amount").setText("300"); field(v, "Remark").setText("cash")
        click(v, "Paid")
        Ui.waitFor { Ui.withText(v, "Balance 700.00  dena") != null }
        val e = b.supa.rows("party_ledger").single()
        assertEquals(listOf("RAM", "paid", 300.0, a.today(), "cash"),
            listOf(e.getString("party_name"), e.getString("type"), e.getDouble("amount"), e.getString("entry_date"), e.getString("remark")))
        assertTrue(Ui.texts(v).contains("${a.today()} · paid · 300.00 · cash"))

        // a transfer: the counterpart suggestions leave out RAM; the pair shares one ref
        field(v, "Transfer with party (optional)").setText("a")
        assertTrue("SHYAM" in Ui.texts(v) && "RAJU" in Ui.texts(v) && Ui.texts(v).count { it == "RAM" } == 0)
        click(v, "SHYAM")
        assertEquals("SHYAM", field(v, "Transfer with party (optional)").text.toString())
        // Picking a suggestion fills the field and moves focus to Amount.
        assertTrue(field(v, "Amount").hasFocus())
        field(v, "Amount").setText("200")
        click(v, "Received")
        // Receiving 200 raises RAM's balance from 700 to 900.
        Ui.waitFor { Ui.withText(v, "Balance 900.00  dena") != null }
        // Skips the earlier paid row. The transfer adds RAM's received row and then SHYAM's paid
        // row, each naming the other as counterpart.
        val t = b.supa.rows("party_ledger").drop(1)
        assertEquals(listOf("RAM" to "received", "SHYAM" to "paid"), t.map { it.getString("party_name") to it.getString("type") })
        assertEquals(listOf("SHYAM", "RAM"), t.map { it.getString("counterpart") })
        assertTrue(t[0].getString("ref").startsWith("hawala:") && t[0].getString("ref") == t[1].getString("ref"))
        assertTrue(Ui.texts(v).contains("${a.today()} · received · 200.00 · ↔ SHYAM"))
    }
}
