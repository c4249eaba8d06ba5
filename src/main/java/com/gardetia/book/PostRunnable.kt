package com.gardetia.book

/**
 * Holds fixed arguments so runPosted receives them whenever this Runnable is posted.
 */
@Suppress("ALL")
internal class PostRunnable(private val activity: MainActivity, private val text: String, private val amount: Double, private val rate: Double, private val label: String, private val note: String, private val extra: String) : Runnable { override fun run() { activity.runPosted(text, amount, rate, label, note, extra) } }
