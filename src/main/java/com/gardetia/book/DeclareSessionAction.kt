/*
 * On press, reads the run field, trimmed, and hands it with the session, host layout and match id
 * to declareSession.
 */
package com.gardetia.book

import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject

internal class DeclareSessionAction(private val activity: MainActivity, private val s: JSONObject, private val runF: EditText, private val host: LinearLayout, private val matchId: String) : () -> Unit { override fun invoke() { activity.declareSession(s, runF.text.toString().trim(), host, matchId) } }
