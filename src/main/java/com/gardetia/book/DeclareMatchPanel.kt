/*
 * Builds the match-declaration panel: a winner spinner, a note, a button wired to
 * DeclareMatchAction with the spinner, status label and match, and that label below the button.
 */
package com.gardetia.book

import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * The options are the match's teams array, or team1 and team2 when that array is absent, followed
 * by Abandon and Tie, and the first option is preselected.
 */
internal class DeclareMatchPanel(private val m: JSONObject, private val activity: MainActivity) : (LinearLayout) -> Unit { override fun invoke(body: LinearLayout) { val teams = m.optJSONArray("teams") ?: JSONArray().put(m.optString("team1")).put(m.optString("team2")); val opts = ArrayList<String>(); for (q in 0 until teams.length()) opts.add(teams.optString(q)); opts.add("Abandon"); opts.add("Tie"); val winSp = activity.labeledSpinner(body, "Result (winner)", opts, opts.firstOrNull() ?: ""); val note = activity.label("Abandon / Tie void the match (no match lena/dena; sessions settle separately). Declare all sessions first.", 11.5f, activity.MUTED); note.setPadding(0, activity.dp(6), 0, activity.dp(4)); body.addView(note); val st = activity.label("", 13f, activity.NEG); st.setPadding(0, activity.dp(10), 0, 0); val go = activity.primaryBtn("Declare match", DeclareMatchAction(winSp, st, activity, m)); go.layoutParams = activity.fw().apply { topMargin = activity.dp(14) }; body.addView(go); body.addView(st) } }
