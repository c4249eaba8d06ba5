package com.gardetia.book

/** Delete — is id ka sauda mitao. */
internal class RecentDeleteAction(
    private val activity: MainActivity,
    private val id: String,
) : () -> Unit {
    /**
     * Deletes the sauda with this id, with no confirmation step.
     */
    override operator fun invoke() = activity.deleteSauda(id)
}
