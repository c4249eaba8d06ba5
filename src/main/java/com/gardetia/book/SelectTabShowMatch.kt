/*
 * Tab callback that calls activity.showMatch each time it is invoked.
 */
package com.gardetia.book

internal class SelectTabShowMatch(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.showMatch()
}
