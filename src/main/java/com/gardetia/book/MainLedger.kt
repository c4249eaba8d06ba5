/*
 * Owner panel, Ledger tab: a party's party_ledger entries and balance, saving an entry, and
 * transfers between two parties (hawala).
 */
package com.gardetia.book

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.UUID
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Ledger tab: a party field whose suggestions (or the button) open that party's ledger. */
fun MainActivity.showLedger() = page("Ledger") { b ->
    val f = labeledField(b, "Party", false, "")
    val sug = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    b.addView(sug)
    f.addTextChangedListener(LedgerSuggestWatcher(sug, f, this))
    b.addView(primaryBtn("Open ledger", LedgerOpenAction(f, this)))
    exec.execute {
        val list = try { Supa.getArray(this, "parties?select=name&order=name.asc") } catch (e: Exception) { null }
        if (list != null) runOnUiThread { parties = list }
    }
}

/** the stored name of a typed party (ignoring case), else the typed text as names are stored: upper case */
private fun partyNamed(activity: MainActivity, typed: String): String {
    val t = typed.trim()
    for (i in 0 until activity.parties.length()) {
        val nm = activity.parties.getJSONObject(i).optString("name")
        if (nm.equals(t, true)) return nm
    }
    return t.uppercase()
}

/** A party's ledger: balance, entry form (with an optional transfer party) and the entries. */
fun openLedger(activity: MainActivity, name: String) {
    if (name.trim().isEmpty()) { activity.toast("Enter a party name"); return }
    val party = partyNamed(activity, name)
    activity.page("Ledger — $party") { b ->
        with(activity) {
            val bal = label("", 15f, INK, true)
            b.addView(bal)
            sectionHead(b, "New entry")
            val other = labeledField(b, "Transfer with party (optional)", false, "")
            val sug = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            b.addView(sug)
            val amt = labeledField(b, "Amount", true, "")
            val remark = labeledField(b, "Remark", false, "")
            other.addTextChangedListener(PartyNameSuggestWatcher(sug, other, this, party, amt))
            val st = label("", 13f, NEG)
            val reload = Ref.ObjectRef<(() -> Unit)?>()
            for ((t, received) in listOf("Received" to true, "Paid" to false))
                b.addView(primaryBtn(t) {
                    PartyLedgerSaveRunnable(received, party, other.text.toString().trim(), this, numOf(amt), amt, remark, other, sug, st, reload).run()
                })
            b.addView(st)
            sectionHead(b, "Entries")
            val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            b.addView(list)
            reload.element = { loadLedger(this, party, bal, list) }
            ReloadAction(reload)()
        }
    }
}

private fun loadLedger(a: MainActivity, party: String, balView: TextView, list: LinearLayout) {
    list.removeAllViews(); list.addView(a.label("Loading…", 13f, a.MUTED))
    a.exec.execute {
        try {
            val rows = Supa.getArray(a, "party_ledger?select=*&party_name=eq.${enc(party)}&deleted=eq.false&order=entry_date.desc,created_at.desc")
            val bs = Supa.getArray(a, "party_balances?select=balance&name=eq.${enc(party)}")
            val bal = if (bs.length() > 0) bs.getJSONObject(0).optDouble("balance", 0.0) else 0.0
            a.runOnUiThread {
                val pending = Math.abs(bal) >= 0.005
                balView.text = "Balance ${WidgetRender.inr(bal)}  ${if (!pending) "settled" else if (bal > 0) "dena" else "lena"}"
                balView.setTextColor(if (!pending) a.MUTED else if (bal > 0) a.POS else a.NEG)
                list.removeAllViews()
                if (rows.length() == 0) list.addView(a.label("No entries.", 13f, a.MUTED))
                for (i in 0 until rows.length()) {
                    val r = rows.getJSONObject(i)
                    val rec = r.optString("type").equals("received", true)
                    val cp = r.optString("counterpart")
                    val text = listOf(r.optString("entry_date"), r.optString("type"), WidgetRender.inr(r.optDouble("amount", 0.0)),
                        r.optString("remark"), if (cp.isEmpty()) "" else "↔ $cp").filter { it.isNotEmpty() }.joinToString(" · ")
                    list.addView(a.label(text, 13.5f, if (rec) a.POS else a.NEG).apply { setPadding(0, a.dp(6), 0, a.dp(6)) })
                }
            }
        } catch (e: Exception) {
            a.runOnUiThread { list.removeAllViews(); list.addView(a.label("Failed: ${e.message}", 13f, a.NEG)) }
        }
    }
}

/**
 * Saves an entry of [amount] for [party], "received" or "paid". With a [counterpart] it is a
 * transfer: two rows sharing ref "hawala:<uuid>", each naming the other party in `counterpart`, the
 * counterpart's row of the opposite type. The fields are cleared and the ledger reloads after.
 */
fun savePartyLedger(received: Boolean, party: String, counterpart: String, activity: MainActivity, amount: Double, amountField: EditText,
                    remarkField: EditText, otherField: EditText, sug: LinearLayout, status: TextView, reload: Ref.ObjectRef<(() -> Unit)?>) {
    val a = activity
    if (amount <= 0) { status.setTextColor(a.NEG); status.text = "Enter an amount"; return }
    val cp = if (counterpart.isEmpty()) "" else partyNamed(a, counterpart)
    val row = JSONObject().put("party_name", party).put("type", if (received) "received" else "paid").put("amount", amount)
        .put("entry_date", a.today()).put("remark", remarkField.text.toString().trim())
    status.setTextColor(a.MUTED); status.text = "Saving…"
    a.exec.execute {
        try {
            if (cp.isEmpty()) Supa.insert(a, "party_ledger", row)
            else {
                val ref = "hawala:" + UUID.randomUUID()
                Supa.insert(a, "party_ledger", JSONObject(row.toString()).put("counterpart", cp).put("ref", ref))
                Supa.insert(a, "party_ledger", JSONObject(row.toString()).put("party_name", cp).put("counterpart", party)
                    .put("type", if (received) "paid" else "received").put("ref", ref))
            }
            a.runOnUiThread {
                amountField.setText(""); remarkField.setText(""); otherField.setText(""); sug.removeAllViews()
                status.text = ""; a.toast("Entry saved ✓")
                ReloadAction(reload)()
            }
        } catch (e: Exception) {
            a.runOnUiThread { status.setTextColor(a.NEG); status.text = "Failed: ${e.message}" }
        }
    }
}
