/*
 * Searches trading entries and session bets whose party name contains the typed text, and lists
 * each hit as one labelled line. Empty input only shows a toast. Otherwise a searching label
 * appears, and a background task loads match and session names as id lookups, runs both
 * case-insensitive searches, and posts a count plus up to 200 lines to the UI thread. Any
 * exception shows a failure label instead.
 */
package com.gardetia.book

import android.widget.EditText
import android.widget.LinearLayout

// --- Reports: FIND SAUDA (party name search across trading entries and session bets) ---
class FindSaudaSearch(private val q: EditText, private val activity: MainActivity, private val body: LinearLayout) : () -> Unit {
    override operator fun invoke() {
        val needle = q.text.toString().trim()
        if (needle.isEmpty()) { activity.toast("Enter a party name"); return }
        body.removeAllViews(); body.addView(activity.label("Searching…", 13f, activity.MUTED))
        activity.exec.execute {
            try {
                // Encoded so spaces and symbols survive in the query string, where the * on each
                // side makes ilike a contains match.
                val enc = java.net.URLEncoder.encode(needle, "UTF-8")
                val mLabel = HashMap<String, String>()
                val ms = Supa.getArray(activity, "trading_sessions?select=id,name,team1,team2,type")
                for (i in 0 until ms.length()) { val m = ms.getJSONObject(i); mLabel[m.optString("id")] = activity.matchLabel(m) }
                val sLabel = HashMap<String, String>()
                val ss = Supa.getArray(activity, "match_sessions?select=id,name,match_id")
                // A session label reads "<match label> · <name>" when its match is known, else
                // just the name; an empty name becomes "session".
                for (i in 0 until ss.length()) { val s = ss.getJSONObject(i); sLabel[s.optString("id")] = (mLabel[s.optString("match_id")]?.let { "$it · " } ?: "") + (s.optString("name").ifEmpty { "session" }) }
                val found = ArrayList<String>()
                val tr = Supa.getArray(activity, "trading_entries?select=*&party_name=ilike.*$enc*&deleted=eq.false&order=created_at.desc")
                // Trading entries find their match label through session_id in mLabel, falling
                // back to "Match".
                for (j in 0 until tr.length()) { val t = tr.getJSONObject(j); val mn = mLabel[t.optString("session_id")] ?: "Match"; found.add("$mn — ${t.optString("party_name")} · ${t.optString("team")} ${t.optString("mode")} @ ${activity.numStr(t.optDouble("rate", 0.0))} · " + WidgetRender.inr(t.optDouble("qty", 0.0))) }
                val sb = Supa.getArray(activity, "session_bets?select=*&party_name=ilike.*$enc*&deleted=eq.false&order=created_at.desc")
                // BD bets print run/rate as integers; other modes print run @ rate with the rate
                // through numStr.
                for (j in 0 until sb.length()) { val b = sb.getJSONObject(j); val mode = b.optString("mode"); val desc = if (mode == "BD") "BD ${b.optInt("run")}/${b.optInt("rate")}" else "$mode ${b.optInt("run")} @ ${activity.numStr(b.optDouble("rate", 0.0))}"; val sn = sLabel[b.optString("session_id")] ?: "Session"; found.add("$sn — ${b.optString("party_name")} · $desc · " + WidgetRender.inr(b.optDouble("amount", 0.0))) }
                activity.runOnUiThread {
                    body.removeAllViews()
                    if (found.isEmpty()) { body.addView(activity.label("No saudas for \"$needle\".", 13f, activity.MUTED)); return@runOnUiThread }
                    // The count covers every hit even though only the first 200 are drawn, with
                    // trading entries listed before session bets.
                    body.addView(activity.label("${found.size} sauda(s)", 11.5f, activity.MUTED).apply { setPadding(0, 0, 0, activity.dp(4)) })
                    for (f in found.take(200)) body.addView(activity.label(f, 12.5f, activity.INK).apply { setPadding(0, activity.dp(5), 0, activity.dp(5)) })
                }
            } catch (e: Exception) { activity.runOnUiThread { body.removeAllViews(); body.addView(activity.label("Failed: " + (e.message ?: ""), 13f, activity.NEG)) } }
        }
    }
}
