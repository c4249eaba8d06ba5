/*
 * Owner panel, Ledger tab: a party's party_ledger entries and balance, saving an entry, and
 * transfers between two parties (hawala).
 */
package com.gardetia.book

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

fun MainActivity.showLedger() { TODO("owner panel: Ledger tab") }

fun openLedger(activity: MainActivity, name: String) { TODO("owner panel: Ledger tab") }

fun savePartyLedger(flag: Boolean, first: String, second: String, activity: MainActivity, number: Double, firstField: EditText,
                    secondField: EditText, thirdField: EditText, layout: LinearLayout, view: TextView, reload: Ref.ObjectRef<*>) {
    TODO("owner panel: Ledger tab")
}
