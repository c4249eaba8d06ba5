package com.gardetia.book

/**
 * Holds fixed arguments so runDeclared receives them whenever this Runnable is posted.
 */
@Suppress("ALL")
internal class DeclareRunnable(private val activity: MainActivity, private val text: String, private val amount: Double, private val rate: Double, private val count: Int, private val label: String, private val note: String) : Runnable { override fun run() { activity.runDeclared(text, amount, rate, count, label, note) } }
