/*
 * Reads both text fields when invoked, trims surrounding whitespace, and passes the two strings
 * with activity and body to ConnectBuilder.build.
 */
package com.gardetia.book

import android.widget.EditText
import android.widget.LinearLayout

internal class ConnectAction(
    private val from: EditText,
    private val to: EditText,
    private val activity: MainActivity,
    private val body: LinearLayout
) : () -> Unit {
    override fun invoke() {
        ConnectBuilder.build(activity, body, from.text.toString().trim(), to.text.toString().trim())
    }
}
