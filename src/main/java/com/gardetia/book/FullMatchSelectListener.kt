/*
 * On a spinner pick, computes the full match into body from the fmMatches entry at that position;
 * out-of-range positions and cleared selections do nothing.
 */
package com.gardetia.book

import android.widget.AdapterView
import android.widget.LinearLayout

class FullMatchSelectListener(private val activity: MainActivity, private val body: LinearLayout) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, pos: Int, id: Long) { if (pos < activity.fmMatches.length()) activity.computeFullMatch(activity.fmMatches.getJSONObject(pos), body) }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
