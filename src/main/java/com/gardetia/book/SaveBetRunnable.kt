package com.gardetia.book

/**
 * Stores a session bet on the executor (see storeBet).
 */
internal class SaveBetRunnable(private val activity: MainActivity, private val party: String, private val amount: Double, private val rate: Double, private val run: Int, private val mode: String, private val editId: String) : Runnable { override fun run() { activity.storeBet(party, amount, rate, run, mode, editId) } }
