/*
 * Builds today's day report into a given column. It shows a header and a loading label first, then
 * fetches today's undeleted ledger rows on a background executor. It nets those rows per party and
 * splits them into Dena and Lena lists with totals. The UI thread then replaces the loading label
 * with a two-column sheet, or with an error label if anything threw.
 */
package com.gardetia.book

// === DAY REPORT (ledger daybook for today) ===
class DayReportBody(private val activity: MainActivity) : (android.widget.LinearLayout) -> Unit {
        override fun invoke(col: android.widget.LinearLayout) {
        val day = activity.today()
        activity.reportHeader(col, "DAY REPORT — $day")
        val body = android.widget.LinearLayout(activity).apply { orientation = android.widget.LinearLayout.VERTICAL }
        col.addView(body); body.addView(activity.label("Loading…", 13f, activity.MUTED))
        activity.exec.execute {
            val M = 100.0
            try {
                // ledger-only daybook
                val rows = Supa.getArray(activity, "party_ledger?select=party_name,type,amount&entry_date=eq.$day&deleted=eq.false&order=created_at.desc")
                // per-party net for the day (positive = Dena, negative = Lena)
                val net = LinkedHashMap<String, Double>()
                for (i in 0 until rows.length()) {
                    val r = rows.getJSONObject(i)
                    // A received row adds its amount to the party and any other type subtracts it;
                    // the type check ignores case and a missing amount counts as 0, so received
                    // 500 plus paid 200 nets +300.
                    val s = if (r.optString("type").equals("received", true)) r.optDouble("amount", 0.0) else -r.optDouble("amount", 0.0)
                    net[r.optString("party_name")] = (net[r.optString("party_name")] ?: 0.0) + s
                }
                val dena = ArrayList<Pair<String, Double>>(); val lena = ArrayList<Pair<String, Double>>()
                var denaTot = 0.0; var lenaTot = 0.0
                for ((n, v0) in net) {
                    // With M = 100 this rounds to two decimals: 199.999 becomes 19999.9, rounds to
                    // 20000, and divides back to 200.0.
                    val v = Math.round(v0 * M) / M   // round to paise — don't leak float dust like 200.00000012
                    // Nets inside ±0.005 fall in neither column; Lena pairs keep the negative
                    // value while lenaTot adds its absolute size, so both totals stay positive.
                    if (v > 0.005) { dena.add(Pair(n, v)); denaTot += v }
                    else if (v < -0.005) { lena.add(Pair(n, v)); lenaTot += Math.abs(v) }
                }
                // Columns sort by name ignoring case, not by the newest-first order of the query.
                dena.sortBy { it.first.lowercase() }; lena.sortBy { it.first.lowercase() }
                activity.runOnUiThread {
                    body.removeAllViews()
                    // Tests the raw row count, so a day whose entries all net to zero still draws
                    // the sheet with empty columns.
                    if (rows.length() == 0) { body.addView(activity.label("No entries today", 13f, activity.MUTED)); return@runOnUiThread }
                    val sheet = activity.drSheet("Day Book For $day")
                    // two newspaper columns: Dena (left) | Lena (right)
                    val cols = android.widget.LinearLayout(activity).apply { orientation = android.widget.LinearLayout.HORIZONTAL }
                    val left = activity.drColumn("Dena", dena, denaTot).apply { layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f) }
                    // maxOf keeps the divider at least one pixel wide if dp(1) comes out as zero.
                    val mid = android.view.View(activity).apply { setBackgroundColor(activity.SHEET_BORDER); layoutParams = android.widget.LinearLayout.LayoutParams(maxOf(1, activity.dp(1)), android.widget.LinearLayout.LayoutParams.MATCH_PARENT) }
                    val right = activity.drColumn("Lena", lena, lenaTot).apply { layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f) }
                    cols.addView(left); cols.addView(mid); cols.addView(right)
                    val thick = android.view.View(activity).apply { setBackgroundColor(activity.SHEET_BORDER); layoutParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, maxOf(1, activity.dp(2))) }
                    sheet.addView(thick); sheet.addView(cols); body.addView(sheet)
                }
            } catch (e: Exception) { activity.runOnUiThread { body.removeAllViews(); body.addView(activity.label("Failed: " + (e.message ?: ""), 13f, activity.NEG)) } }
        }
    }
}
