/*
 * Opens the client form for the captured party through activity.showClientForm.
 */
package com.gardetia.book

import org.json.JSONObject

internal class ShowClientFormAction(
    private val activity: MainActivity,
    private val party: JSONObject
) : () -> Unit {
    override fun invoke() {
        activity.showClientForm(party)
    }
}
