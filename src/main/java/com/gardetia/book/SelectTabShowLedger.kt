package com.gardetia.book

/**
 * Tab action that opens the ledger screen when invoked.
 */
internal class SelectTabShowLedger(private val activity: MainActivity) : Function0<Unit> {
    override operator fun invoke() = activity.showLedger()
}
