package com.gardetia.book

/** Tabs — har ek apna screen kholta hai. */
internal class SelectTabShowHome(private val activity: MainActivity) : () -> Unit {
    /**
     * Tab action that opens the home screen when invoked.
     */
    override operator fun invoke() = activity.showHome()
}
