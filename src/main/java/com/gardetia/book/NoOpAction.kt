/*
 * Single shared action whose invoke does nothing when called.
 */
package com.gardetia.book

internal object NoOpAction : () -> Unit { override fun invoke() {} }
