/*
 * Sends a spinner pick to onMatchPicked with the matches entry at that position; positions beyond
 * matches, and cleared selections, are ignored.
 */
package com.gardetia.book

import android.view.View
import android.widget.AdapterView

internal class EntryItemSelectedListener(private val activity: MainActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { if (position < activity.matches.length()) activity.onMatchPicked(activity.matches.getJSONObject(position)) }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
