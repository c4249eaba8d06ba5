/*
 * On press, builds a new array of the agents as strings, appends the trimmed name field and saves
 * it through saveAgents; a blank name does nothing.
 */
package com.gardetia.book

import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONArray

internal class SaveAgentsAction(private val nm: EditText, private val agents: JSONArray, private val activity: MainActivity, private val body: LinearLayout) : () -> Unit { override fun invoke() { val n = nm.text.toString().trim(); if (n.isEmpty()) return; val na = JSONArray(); for (k in 0 until agents.length()) na.put(agents.optString(k)); na.put(n); activity.saveAgents(body, na) } }
