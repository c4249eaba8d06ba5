/*
 * Suggests counterpart party names while the other field is edited and leaves out the current
 * party. A tap fills the field and moves focus to the amount.
 */
package com.gardetia.book

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

/** Suggests up to 8 other party names; tapping one fills the field and focuses the amount. */
internal class PartyNameSuggestWatcher(
    private val sug: LinearLayout,
    private val other: EditText,
    private val activity: MainActivity,
    private val party: String,
    private val amount: EditText,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        sug.removeAllViews()
        val q = other.text.toString().trim().lowercase()
        if (q.isEmpty()) return
        var c = 0
        for (i in 0 until activity.parties.length()) {
            val nm = activity.parties.getJSONObject(i).optString("name")
            // Skipped are the ledger's own party, names not containing the query, and a
            // name exactly equal to what is already typed. All comparisons ignore case.
            if (nm.lowercase() == party.lowercase() || !nm.lowercase().contains(q) || nm.lowercase() == q) continue
            val t = activity.label(nm, 13.5f, activity.INK)
            t.setPadding(activity.dp(4), activity.dp(7), activity.dp(4), activity.dp(7))
            t.isClickable = true
            t.setOnClickListener {
                // setText runs afterTextChanged again, which skips the chosen name as an exact
                // match but may still list longer names that contain it.
                other.setText(nm)
                sug.removeAllViews()
                amount.requestFocus()
            }
            sug.addView(t)
            if (++c >= 8) return
        }
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
