package com.gardetia.book

import org.json.JSONObject

/** Edit — is entry ke saath edit session kholo. */
internal class RecentEditAction(
    private val activity: MainActivity,
    private val recent: JSONObject,
) : () -> Unit {
    /**
     * Fills the bet form with this recent bet for editing.
     */
    override operator fun invoke() = activity.startEditBet(recent)
}
