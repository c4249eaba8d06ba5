/*
 * When invoked, passes the trimmed from and to field texts, with the output layout, to the
 * activity's computeDayClient.
 */
package com.gardetia.book

import android.widget.EditText
import android.widget.LinearLayout

class DayClientSubmit(private val activity: MainActivity, private val from: EditText, private val to: EditText, private val body: LinearLayout) : () -> Unit {
    override operator fun invoke() { activity.computeDayClient(from.text.toString().trim(), to.text.toString().trim(), body) }
}
