package com.gardetia.book

import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONArray

/**
 * Passes the L and K party, qty and rate fields, the teams and team index, and the host layout to
 * confirmTrade along with the dialog and the button pressed. It reads nothing itself.
 */
internal class TradeDialogClick(private val lParty: EditText, private val activity: MainActivity, private val teams: JSONArray, private val teamIdx: Int, private val lQty: EditText, private val lRate: EditText, private val kParty: EditText, private val kQty: EditText, private val kRate: EditText, private val host: LinearLayout) : DialogInterface.OnClickListener { override fun onClick(dialog: DialogInterface?, which: Int) { activity.confirmTrade(lParty, teams, teamIdx, lQty, lRate, kParty, kQty, kRate, host, dialog, which) } }
