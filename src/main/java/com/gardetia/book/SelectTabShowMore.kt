/*
 * Tab callback that calls activity.showMore each time it is invoked.
 */
package com.gardetia.book

internal class SelectTabShowMore(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.showMore()
}
