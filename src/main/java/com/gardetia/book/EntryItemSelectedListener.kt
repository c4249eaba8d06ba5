package com.gardetia.book

import android.view.View
import android.widget.AdapterView

@Suppress("ALL")
internal class EntryItemSelectedListener(private val activity: MainActivity) : AdapterView.OnItemSelectedListener {
    /**
     * Positions at or past the end of matches are ignored, so extra spinner rows trigger nothing.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { if (position < activity.matches.length()) { val m = activity.matches.getJSONObject(position); activity.onMatchPicked(m) } }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
