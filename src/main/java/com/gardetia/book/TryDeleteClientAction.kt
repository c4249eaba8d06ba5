/*
 * Hands the captured party, its balance and the loader held in loadList to
 * activity.tryDeleteClient; the loader is read when invoked and throws if still unset.
 */
package com.gardetia.book

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class TryDeleteClientAction(
    private val activity: MainActivity,
    private val party: JSONObject,
    private val bal: Double,
    private val loadList: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        activity.tryDeleteClient(
            party,
            bal,
            loadList.element ?: throw UninitializedPropertyAccessException("lateinit property loadList has not been initialized")
        )
    }
}
