/*
 * Invoking calls whatever function the shared reference holds at that moment. If none has been set
 * yet, it throws UninitializedPropertyAccessException.
 */
package com.gardetia.book

import kotlin.jvm.internal.Ref

/** Runs the reload function that is assigned to the shared reference later. */
internal class ReloadAction(private val reload: Ref.ObjectRef<(() -> Unit)?>) : () -> Unit {
    override fun invoke() {
        val function = reload.element
            ?: throw UninitializedPropertyAccessException("lateinit property reload has not been initialized")
        function()
    }
}
