package com.gardetia.book

import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject

/** Capital settings save karo. */
internal class CapitalSaveAction(
    private val statusView: TextView,
    private val activity: MainActivity,
    private val nameInput: EditText,
    private val openingInput: EditText,
) : () -> Unit {
    override operator fun invoke() {
        // The status line shows progress first, because the update runs on exec and reports back
        // later.
        statusView.setTextColor(activity.MUTED); statusView.text = "Saving…"
        // The fields are read here on the UI thread, before the work moves to the background. A
        // blank name falls back to "Capital Account".
        val name = nameInput.text.toString().trim().ifEmpty { "Capital Account" }
        val opening = activity.numOf(openingInput)
        activity.exec.execute {
            try {
                // The filter owner=not.is.null targets every settings row that has an owner.
                Supa.update(activity, "settings?owner=not.is.null", JSONObject()
                    .put("capital_name", name)
                    .put("opening_capital", opening))
                // The toast and backToMore run only if the update returned without throwing.
                activity.runOnUiThread { activity.toast("Settings saved ✓"); activity.backToMore() }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    statusView.setTextColor(activity.NEG); statusView.text = "Failed: ${e.message}"
                }
            }
        }
    }
}
