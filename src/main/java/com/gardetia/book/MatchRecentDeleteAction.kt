/*
 * Click action that passes its stored trade id to deleteTrade.
 */
package com.gardetia.book

internal class MatchRecentDeleteAction(private val activity: MainActivity, private val id: String) : () -> Unit { override fun invoke() { activity.deleteTrade(id) } }
