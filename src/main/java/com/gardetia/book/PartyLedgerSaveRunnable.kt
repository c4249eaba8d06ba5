/*
 * A Runnable holding every argument savePartyLedger needs, so the call can be executed later with
 * the values captured at construction.
 */
package com.gardetia.book

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.jvm.internal.Ref

/** Runnable that forwards its captured values to savePartyLedger. */
internal class PartyLedgerSaveRunnable(
    val flag: Boolean,
    val first: String,
    val second: String,
    val activity: MainActivity,
    val number: Double,
    val firstField: EditText,
    val secondField: EditText,
    val thirdField: EditText,
    val layout: LinearLayout,
    val view: TextView,
    val reload: Ref.ObjectRef<*>,
) : Runnable {
    override fun run() {
        // Arguments pass through in constructor order. reload is passed as the shared reference,
        // not its current value.
        savePartyLedger(
            flag,
            first,
            second,
            activity,
            number,
            firstField,
            secondField,
            thirdField,
            layout,
            view,
            reload,
        )
    }
}
