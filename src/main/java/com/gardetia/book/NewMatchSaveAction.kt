/*
 * Checks that both team names are filled, builds a trading_sessions row from the form and inserts
 * it through Supa on the activity's executor. Success or failure is reported back on the UI
 * thread.
 */
package com.gardetia.book

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import org.json.JSONArray
import org.json.JSONObject

/** Validates the teams and saves a new match as a trading session. */
internal class NewMatchSaveAction(
    private val t1: EditText,
    private val t2: EditText,
    private val st: TextView,
    private val activity: MainActivity,
    private val type: Spinner,
    private val date: EditText,
) : () -> Unit {
    override fun invoke() {
        val a = t1.text.toString().trim()
        val b = t2.text.toString().trim()
        if (a.isEmpty() || b.isEmpty()) {
            st.setTextColor(activity.NEG)
            st.text = "Enter Team 1 and Team 2"
            return
        }
        val ty = type.selectedItem.toString()
        val teams = JSONArray().put(a).put(b)
        // When the selected type reads TEST in any case, a third entry "DRW" is appended. For
        // example, teams A and B give ["A","B","DRW"].
        if (ty.uppercase() == "TEST") teams.put("DRW")
        val dt = date.text.toString().trim()   // read on the UI thread, like the fields above
        st.setTextColor(activity.MUTED)
        st.text = "Saving…"
        activity.exec.execute {
            try {
                // The row stores the two names as separate fields and again inside the teams
                // array.
                val r = JSONObject().put("team1", a).put("team2", b).put("type", ty)
                    .put("trade_date", dt)
                    .put("teams", teams)
                Supa.insert(activity, "trading_sessions", r)
                activity.runOnUiThread {
                    // On success a toast confirms the save and backToMore leaves the form. On
                    // failure the status shows the exception message.
                    activity.toast("Match saved ✓"); activity.backToMore()
                }
            } catch (e: Exception) {
                activity.runOnUiThread { st.setTextColor(activity.NEG); st.text = "Failed: ${e.message}" }
            }
        }
    }
}
