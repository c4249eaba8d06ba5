/*
 * Click action that passes its stored trade object to startEditTrade.
 */
package com.gardetia.book

import org.json.JSONObject

internal class MatchRecentEditAction(private val activity: MainActivity, private val t: JSONObject) : () -> Unit { override fun invoke() { activity.startEditTrade(t) } }
