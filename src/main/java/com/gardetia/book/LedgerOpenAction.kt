/*
 * When invoked with no arguments, it hands the party field's untrimmed text and the activity to
 * openLedger.
 */
package com.gardetia.book

import android.widget.EditText

/** Opens the ledger for the party typed into the party field. */
internal class LedgerOpenAction(
    private val partyField: EditText,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        openLedger(activity, partyField.text.toString())
    }
}
