/*
 * Tab callback that calls activity.showLedger each time it is invoked.
 */
package com.gardetia.book

internal class SelectTabShowLedger(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.showLedger()
}
