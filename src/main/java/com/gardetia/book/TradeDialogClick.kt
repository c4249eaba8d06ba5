package com.gardetia.book

import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONArray

/**
 * Passes the six fields, the array and index, and the host layout to confirmTrade along with the
 * dialog and the button pressed. It reads nothing itself.
 */
@Suppress("ALL")
internal class TradeDialogClick(private val firstField: EditText, private val activity: MainActivity, private val array: JSONArray, private val index: Int, private val secondField: EditText, private val thirdField: EditText, private val fourthField: EditText, private val fifthField: EditText, private val sixthField: EditText, private val host: LinearLayout) : DialogInterface.OnClickListener { override fun onClick(dialog: DialogInterface?, which: Int) { activity.confirmTrade(firstField, array, index, secondField, thirdField, fourthField, fifthField, sixthField, host, dialog, which) } }
