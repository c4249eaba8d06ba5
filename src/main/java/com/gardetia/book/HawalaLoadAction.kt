/*
 * An action with no arguments that, when run, calls loadHawala with the body layout, the activity
 * and the date field's trimmed text.
 */
package com.gardetia.book

import android.widget.EditText
import android.widget.LinearLayout

/** Loads the hawala entries for the trimmed date into the body layout. */
internal class HawalaLoadAction(
    private val dateField: EditText,
    private val body: LinearLayout,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        loadHawala(body, activity, dateField.text.toString().trim())
    }
}
