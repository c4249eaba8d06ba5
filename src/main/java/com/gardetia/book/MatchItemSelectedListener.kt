/*
 * Sends a spinner pick to onMatchForTrade with the mMatches entry at the same position; positions
 * beyond mMatches, and cleared selections, are ignored.
 */
package com.gardetia.book

import android.view.View
import android.widget.AdapterView

internal class MatchItemSelectedListener(private val activity: MainActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { if (position < activity.mMatches.length()) activity.onMatchForTrade(activity.mMatches.getJSONObject(position)) }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
