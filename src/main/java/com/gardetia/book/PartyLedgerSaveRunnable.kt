package com.gardetia.book

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.jvm.internal.Ref

/** Saves a ledger entry (see savePartyLedger). */
internal class PartyLedgerSaveRunnable(
    val received: Boolean,
    val party: String,
    val counterpart: String,
    val activity: MainActivity,
    val amount: Double,
    val amountField: EditText,
    val remarkField: EditText,
    val otherField: EditText,
    val sug: LinearLayout,
    val status: TextView,
    val reload: Ref.ObjectRef<(() -> Unit)?>,
) : Runnable {
    override fun run() {
        // reload is passed as the shared reference, not its current value.
        savePartyLedger(
            received,
            party,
            counterpart,
            activity,
            amount,
            amountField,
            remarkField,
            otherField,
            sug,
            status,
            reload,
        )
    }
}
