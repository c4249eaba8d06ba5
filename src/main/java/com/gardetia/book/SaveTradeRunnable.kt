package com.gardetia.book

/**
 * Stores a trade on the executor (see storeTrade).
 */
internal class SaveTradeRunnable(private val activity: MainActivity, private val party: String, private val qty: Double, private val rate: Double, private val team: String, private val mode: String, private val editId: String) : Runnable { override fun run() { activity.storeTrade(party, qty, rate, team, mode, editId) } }
