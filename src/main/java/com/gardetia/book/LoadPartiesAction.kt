package com.gardetia.book

import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// reload the party list with the current search filter
internal class LoadPartiesAction(
    private val host: LinearLayout,
    private val activity: MainActivity,
    private val search: EditText,
    private val loadList: Ref.ObjectRef<() -> Unit>
) : () -> Unit {

    /**
     * The placeholder shows at once on the UI thread. Both fetches run on exec, and the list is
     * rebuilt back on the UI thread.
     */
    override fun invoke() {
        host.removeAllViews()
        host.addView(activity.label("Loading…", 13f, activity.MUTED))
        activity.openSwipeFg = null // the host is rebuilt — drop the stale open-row ref
        // The search text is read here on the UI thread, before the work moves to the background.
        val q = search.text.toString().trim()
        activity.exec.execute {
            // by default show every party, alphabetical, pulling a balance for each below.
            // Only a non-empty search narrows (matches anywhere in the name).
            val list = try {
                // ilike compares case-insensitively, with * as a wildcard on each side of the
                // term.
                val path = if (q.isEmpty()) {
                    "parties?select=*&order=name.asc"
                } else {
                    "parties?select=*&name=ilike.*${enc(q.uppercase())}*&order=name.asc"
                }
                // Any failure leaves an empty list, so the screen shows "No parties." rather than
                // an error.
                Supa.getArray(activity, path)
            } catch (e: Exception) { JSONArray() }
            // If balances fail to load, no rows are drawn: a zero would read as settled and let a
            // client with a pending balance be deleted.
            val bals = try { Supa.getArray(activity, "party_balances?select=id,balance") } catch (e: Exception) { null }

            val balMap = HashMap<String, Double>()
            // Balances are keyed by party id. A party with no entry gets 0.0 below.
            if (bals != null) for (i in 0 until bals.length()) { val b = bals.getJSONObject(i); balMap[b.optString("id")] = b.optDouble("balance", 0.0) }

            activity.runOnUiThread {
                host.removeAllViews()
                activity.openSwipeFg = null // any previously-opened (swiped) row is discarded above
                if (bals == null) { host.addView(activity.label("Balances failed to load. Search again to retry.", 13f, activity.NEG)); return@runOnUiThread }
                host.addView(activity.label("${list.length()} parties · swipe a row left for Modify / Delete", 12f, activity.MUTED).apply { setPadding(0, activity.dp(4), 0, activity.dp(6)) })
                for (i in 0 until list.length()) {
                    val p = list.getJSONObject(i)
                    val c = p.optJSONObject("config") ?: JSONObject()
                    val bal = balMap[p.optString("id")] ?: 0.0
                    // Amounts under half a paisa count as settled. For example, 0.004 is settled,
                    // while -0.005 is pending "lena".
                    val pending = Math.abs(bal) >= 0.005
                    // the normal row content
                    val content = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(activity.dp(10), activity.dp(12), activity.dp(12), activity.dp(12))
                        addView(LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                            addView(activity.label(p.optString("name"), 15f, activity.INK, bold = true))
                            addView(activity.label(c.optString("status", "Regular"), 11.5f, activity.MUTED))
                        })
                        // A positive balance reads "dena" in POS colour, a negative one "lena" in
                        // NEG.
                        addView(activity.label("${WidgetRender.inr(bal)}  ${if (!pending) "settled" else if (bal > 0) "dena" else "lena"}", 13f, if (!pending) activity.MUTED else if (bal > 0) activity.POS else activity.NEG, bold = true).apply { gravity = Gravity.END })
                    }
                    if (p.optBoolean("is_capital", false)) {
                        // The capital account has no Delete action.
                        content.isClickable = true // the capital account can't be swiped; a tap opens its form
                        content.setOnClickListener { activity.showClientForm(p) }
                        host.addView(activity.undeletableRow(content))
                    } else {
                        host.addView(activity.swipeRow(content, ShowClientFormAction(activity, p), TryDeleteClientAction(activity, p, bal, loadList)))
                    }
                }
                // This appears below the "0 parties" header line.
                if (list.length() == 0) host.addView(activity.label("No parties.", 13f, activity.MUTED))
            }
        }
    }
}
