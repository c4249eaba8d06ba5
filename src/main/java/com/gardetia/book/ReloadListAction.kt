/*
 * Runs the loader held in loadList, read at call time; throws UninitializedPropertyAccessException
 * if unset.
 */
package com.gardetia.book

import kotlin.jvm.internal.Ref

internal class ReloadListAction(private val loadList: Ref.ObjectRef<() -> Unit>) : () -> Unit {
    override fun invoke() {
        (loadList.element ?: throw UninitializedPropertyAccessException("lateinit property loadList has not been initialized"))()
    }
}
