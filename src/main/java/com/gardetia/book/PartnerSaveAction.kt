/*
 * Adds a new partner entry to a copy of the partners array. The entry holds a name and the values
 * for match, session, abandon, tie and akd. The copy and the body layout are then handed to
 * activity.savePartners.
 */
package com.gardetia.book

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/** Naya partner list mein jodo aur partners save karo. */
internal class PartnerSaveAction(
    private val nameInput: EditText,
    private val statusView: TextView,
    private val activity: MainActivity,
    private val partners: JSONArray,
    private val matchInput: EditText,
    private val sessionInput: EditText,
    private val abandonInput: EditText,
    private val tieInput: EditText,
    private val akdInput: EditText,
    private val body: LinearLayout,
) : () -> Unit {
    override operator fun invoke() {
        val n = nameInput.text.toString().trim()
        // An empty trimmed name stops here, and nothing is passed to savePartners.
        if (n.isEmpty()) { statusView.setTextColor(activity.NEG); statusView.text = "Enter a name"; return }
        // The entries are copied into a new array, so partners itself gets no new element. The
        // same JSONObject instances are shared, not cloned.
        val np = JSONArray()
        for (k in 0 until partners.length()) np.put(partners.getJSONObject(k))
        np.put(
            JSONObject().put("name", n).put("match", activity.numOf(matchInput))
                .put("session", activity.numOf(sessionInput))
                .put("abandon", activity.numOf(abandonInput)).put("tie", activity.numOf(tieInput))
                .put("akd", activity.numOf(akdInput)))
        // The new partner is always the last element of np.
        activity.savePartners(body, np)
    }
}
