/*
 * Creates a match session. The selected spinner position picks a match id from the parallel ids
 * list, and a session name is required. The row is inserted into match_sessions on the executor,
 * and results are posted to the UI thread.
 */
package com.gardetia.book

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import java.util.ArrayList

import org.json.JSONObject

/** Validates the chosen match and name and saves a new match session. */
internal class NewSessionSaveAction(
    private val mp: Spinner,
    private val ids: ArrayList<String>,
    private val st: TextView,
    private val activity: MainActivity,
    private val nm: EditText,
    private val ct: Spinner,
    private val dt: EditText,
) : () -> Unit {
    override fun invoke() {
        val idx = mp.selectedItemPosition
        // The spinner position indexes ids, so both must list matches in the same order. A
        // position of -1 (nothing selected) or one past the list end is rejected.
        if (idx < 0 || idx >= ids.size) {
            st.setTextColor(activity.NEG); st.text = "Pick a match"; return
        }
        val nmv = nm.text.toString().trim()
        if (nmv.isEmpty()) {
            st.setTextColor(activity.NEG); st.text = "Enter a session name"; return
        }
        // The placeholder "(none)" is stored as an empty string. Any other choice is stored
        // exactly as shown.
        val comm = ct.selectedItem.toString().let { if (it == "(none)") "" else it }
        val date = dt.text.toString().trim()   // read on the UI thread, like the fields above
        st.setTextColor(activity.MUTED)
        st.text = "Saving…"
        activity.exec.execute {
            try {
                val r = JSONObject().put("match_id", ids[idx]).put("name", nmv)
                    .put("session_date", date)
                    .put("commission_type", comm)
                Supa.insert(activity, "match_sessions", r)
                // Success shows a toast and leaves through backToMore. On an error the form stays
                // open with the exception message.
                activity.runOnUiThread { activity.toast("Session created ✓"); activity.backToMore() }
            } catch (e: Exception) {
                activity.runOnUiThread { st.setTextColor(activity.NEG); st.text = "Failed: ${e.message}" }
            }
        }
    }
}
