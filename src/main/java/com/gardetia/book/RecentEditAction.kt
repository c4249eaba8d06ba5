package com.gardetia.book

import org.json.JSONObject

/** Edit — is entry ke saath edit session kholo. */
internal class RecentEditAction(
    private val activity: MainActivity,
    private val recent: JSONObject,
) : Function0<Unit> {
    /**
     * Opens an edit session using this recent entry as it is.
     */
    override operator fun invoke() = activity.startEditSession(recent)
}
