/*
 * Builds a party row from the client form, then either inserts it into parties or updates the row
 * of editParty. The nested config object is assembled on the calling thread from the spinners, the
 * galli checkbox and fields read through activity.numOf. The outer row, with the name, phone,
 * opening balance, notes and config, is built inside the activity.exec task. On success,
 * runOnUiThread shows a toast and navigates: backToMore after an insert, showClients after an
 * update. A failure turns the status view red.
 */
package com.gardetia.book

import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject

/** Client save karo — naya insert, ya editParty ho to update. */
internal class ClientFormSaveAction(
    private val nameInput: EditText,
    private val statusView: TextView,
    private val activity: MainActivity,
    private val dharaSpinner: Spinner,
    private val statusSpinner: Spinner,
    private val limitInput: EditText,
    private val selfMatchInput: EditText,
    private val selfSessionInput: EditText,
    private val selfAbandonInput: EditText,
    private val selfTieInput: EditText,
    private val selfAkdInput: EditText,
    private val incCommMatchInput: EditText,
    private val commTypeSpinner: Spinner,
    private val incCommAgentInput: EditText,
    private val agentNameInput: EditText,
    private val agentMatchInput: EditText,
    private val agentSessionInput: EditText,
    private val agentAbandonInput: EditText,
    private val agentTieInput: EditText,
    private val agentAkdInput: EditText,
    private val commSessionTestInput: EditText,
    private val commSessionFiftyInput: EditText,
    private val commSessionFortyInput: EditText,
    private val commSessionTwentyInput: EditText,
    private val galliCheck: CheckBox,
    private val commSession90110TestInput: EditText,
    private val commSession90110FiftyInput: EditText,
    private val commSession90110FortyInput: EditText,
    private val commSession90110TwentyInput: EditText,
    private val commSessionAgentTestInput: EditText,
    private val commSessionAgentFiftyInput: EditText,
    private val commSessionAgentFortyInput: EditText,
    private val commSessionAgentTwentyInput: EditText,
    private val commSessionAgent90110TestInput: EditText,
    private val commSessionAgent90110FiftyInput: EditText,
    private val commSessionAgent90110FortyInput: EditText,
    private val commSessionAgent90110TwentyInput: EditText,
    private val phoneInput: EditText,
    private val openingInput: EditText,
    private val notesInput: EditText,
    private val editParty: JSONObject?,
) : () -> Unit {
    // Only an empty trimmed name stops the save. No other field is checked before the request is
    // sent.
    override operator fun invoke() {
        // The name is trimmed, so "  ram " becomes "ram". It is uppercased later, in both the row
        // and the toasts.
        val nm = nameInput.text.toString().trim()
        if (nm.isEmpty()) { statusView.setTextColor(activity.NEG); statusView.text = "Enter a party name"; return }
        // The key dhara and the key status take the spinner labels as text. A commission type of
        // "(none)" is stored as an empty string. The four session commission groups share the keys
        // test, 50-50, 40-40 and 20-20. Only comm_session also carries the galli boolean.
        val cfg = JSONObject()
            .put("dhara", dharaSpinner.selectedItem.toString())
            .put("status", statusSpinner.selectedItem.toString())
            .put("balance_limit", activity.numOf(limitInput))
            .put("self", JSONObject().put("match", activity.numOf(selfMatchInput))
                .put("session", activity.numOf(selfSessionInput))
                .put("abandon", activity.numOf(selfAbandonInput))
                .put("tie", activity.numOf(selfTieInput))
                .put("akd", activity.numOf(selfAkdInput)))
            .put("inc", JSONObject().put("comm_match", activity.numOf(incCommMatchInput))
                .put("comm_match_type",
                    commTypeSpinner.selectedItem.toString().let { if (it == "(none)") "" else it })
                .put("comm_agent", activity.numOf(incCommAgentInput)))
            .put("agent", JSONObject().put("name", agentNameInput.text.toString().trim())
                .put("match", activity.numOf(agentMatchInput))
                .put("session", activity.numOf(agentSessionInput))
                .put("abandon", activity.numOf(agentAbandonInput))
                .put("tie", activity.numOf(agentTieInput))
                .put("akd", activity.numOf(agentAkdInput)))
            // Session single
            .put("comm_session", JSONObject().put("test", activity.numOf(commSessionTestInput))
                .put("50-50", activity.numOf(commSessionFiftyInput))
                .put("40-40", activity.numOf(commSessionFortyInput))
                .put("20-20", activity.numOf(commSessionTwentyInput))
                .put("galli", galliCheck.isChecked))
            // Session 90/110
            .put("comm_session_90110", JSONObject().put("test", activity.numOf(commSession90110TestInput))
                .put("50-50", activity.numOf(commSession90110FiftyInput))
                .put("40-40", activity.numOf(commSession90110FortyInput))
                .put("20-20", activity.numOf(commSession90110TwentyInput)))
            // Session Agent single
            .put("comm_session_agent", JSONObject().put("test", activity.numOf(commSessionAgentTestInput))
                .put("50-50", activity.numOf(commSessionAgentFiftyInput))
                .put("40-40", activity.numOf(commSessionAgentFortyInput))
                .put("20-20", activity.numOf(commSessionAgentTwentyInput)))
            // Session Agent 90/110
            .put("comm_session_agent_90110", JSONObject().put("test", activity.numOf(commSessionAgent90110TestInput))
                .put("50-50", activity.numOf(commSessionAgent90110FiftyInput))
                .put("40-40", activity.numOf(commSessionAgent90110FortyInput))
                .put("20-20", activity.numOf(commSessionAgent90110TwentyInput)))
        // "Saving…" appears only after cfg is built, so a failed name check never shows it.
        statusView.setTextColor(activity.MUTED); statusView.text = "Saving…"
        // The network work runs on activity.exec. Every view change afterwards is posted back with
        // runOnUiThread.
        activity.exec.execute {
            try {
                // The stored name is uppercased, so "Ram" and "RAM" are saved as the same name
                // "RAM".
                val row = JSONObject().put("name", nm.uppercase())
                    .put("phone", phoneInput.text.toString().trim())
                    .put("opening_balance", activity.numOf(openingInput))
                    .put("notes", notesInput.text.toString().trim())
                    .put("config", cfg)
                // editParty selects the branch: null means a new party, and non-null means edit
                // the existing one.
                if (editParty == null) {
                    Supa.insert(activity, "parties", row)
                    activity.runOnUiThread {
                        activity.toast("Client \"${nm.uppercase()}\" added ✓"); activity.backToMore()
                    }
                } else {
                    // The update targets the row whose id equals editParty's id. The full row,
                    // including config, is sent as the new column values.
                    Supa.update(activity, "parties?id=eq.${editParty.optString("id")}", row)
                    activity.runOnUiThread {
                        // After an edit the client list is shown, not the More screen.
                        activity.toast("Client \"${nm.uppercase()}\" updated ✓"); activity.showClients()
                    }
                }
            } catch (e: Exception) {
                // The duplicate test is a substring match on the exception message. For example, a
                // message containing "duplicate key" gives "That party already exists". A null
                // message fails the test and shows "Failed: null".
                val msg = if ((e.message ?: "").contains("duplicate")) "That party already exists" else "Failed: ${e.message}"
                // The text is built off the UI thread, and only the view update is posted back.
                activity.runOnUiThread { statusView.setTextColor(activity.NEG); statusView.text = msg }
            }
        }
    }
}
