/*
 * Rebuilds a suggestion list under the party field on every edit. Each party whose name contains
 * the typed text, ignoring case, becomes a tappable row that opens that party's ledger.
 */
package com.gardetia.book

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

/** Shows up to 12 matching party names; tapping one opens its ledger. */
internal class LedgerSuggestWatcher(
    private val sug: LinearLayout,
    private val partyField: EditText,
    private val activity: MainActivity,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Cleared first so rows from the previous query never remain, including when the field is
        // emptied.
        sug.removeAllViews()
        val q = partyField.text.toString().trim().lowercase()
        if (q.isEmpty()) return
        var n = 0
        for (i in 0 until activity.parties.length()) {
            val nm = activity.parties.getJSONObject(i).optString("name")
            // Case-insensitive substring match anywhere in the name, so rows keep the order of
            // activity.parties.
            if (nm.lowercase().contains(q)) {
                val t = activity.label(nm, 14f, activity.INK, true)
                t.setPadding(activity.dp(4), activity.dp(9), activity.dp(4), activity.dp(9))
                t.isClickable = true
                t.setOnClickListener { openLedger(activity, nm) }
                sug.addView(t)
                sug.addView(activity.rptDivider())
                // Each match adds a row plus a divider, and the scan stops right after the twelfth
                // match.
                n++
                if (n >= 12) return
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Unused part of the TextWatcher interface.
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Unused part of the TextWatcher interface.
    }
}
