/*
 * Loads sessions into listHost for the id at the spinner's selected position, clamped into the
 * range of the ids list.
 */
package com.gardetia.book

import android.widget.LinearLayout
import android.widget.Spinner

class DeclareSessionSelect(private val activity: MainActivity, private val ids: ArrayList<String>, private val mp: Spinner, private val listHost: LinearLayout) : () -> Unit {
    override operator fun invoke() { activity.loadSessionsForDeclare(ids[mp.selectedItemPosition.coerceIn(0, ids.size - 1)], listHost) }
}
