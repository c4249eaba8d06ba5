/*
 * Sends a spinner pick to onSessionPicked with the sessions entry at the same position; positions
 * beyond sessions, and cleared selections, are ignored.
 */
package com.gardetia.book

import android.view.View
import android.widget.AdapterView

internal class SessionItemSelectedListener(private val activity: MainActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { if (position < activity.sessions.length()) activity.onSessionPicked(activity.sessions.getJSONObject(position)) }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
