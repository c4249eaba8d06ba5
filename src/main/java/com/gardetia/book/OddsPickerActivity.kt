/*
 * Lets the user choose which cricket match's odds the book page follows. One background thread
 * loads OddsFetch.matches, then the UI thread adds one row per match and bolds the row whose
 * eventId equals the stored odds_event pref. A tap on a row saves that eventId and closes the
 * screen.
 */
package com.gardetia.book

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors
import org.json.JSONArray

/** Picks the odds event shown on the book page: lists OddsFetch.matches and writes the odds_event pref. */
class OddsPickerActivity : Activity() {
    private val exec = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 16 dp converted to pixels, for example 32 px at density 2.0; the same value pads the
        // whole list and sits above and below each match row.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        list.addView(TextView(this).apply { text = "Pick cricket match"; textSize = 18f; setTypeface(null, Typeface.BOLD) })
        val status = TextView(this).apply { text = "Loading…" }
        list.addView(status)
        setContentView(ScrollView(this).apply { addView(list) })
        exec.execute {
            // Any exception from the fetch becomes an empty array, so the screen shows "No matches
            // right now" instead of crashing.
            val ms = try { OddsFetch.matches(this) } catch (e: Exception) { JSONArray() }
            runOnUiThread {
                status.text = if (ms.length() == 0) "No matches right now" else ""
                val sel = Prefs.get(this, "odds_event", "")
                for (i in 0 until ms.length()) {
                    val m = ms.getJSONObject(i); val eid = m.optString("eventId")
                    list.addView(TextView(this).apply {
                        text = "${m.optString("teamA")} v ${m.optString("teamB")}  ·  ${m.optString("status")}"
                        textSize = 16f; setPadding(0, pad, 0, pad)
                        if (eid == sel) setTypeface(null, Typeface.BOLD)
                        // this@OddsPickerActivity is needed because `this` inside apply is the
                        // TextView.
                        setOnClickListener { Prefs.set(this@OddsPickerActivity, "odds_event", eid); finish() }
                    })
                }
            }
        }
    }
}
