/*
 * Tab callback that calls activity.showSession each time it is invoked.
 */
package com.gardetia.book

internal class SelectTabShowSession(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.showSession()
}
