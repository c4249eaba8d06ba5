package com.gardetia.book

/**
 * An action that does nothing. One shared instance serves every use.
 */
@Suppress("ALL")
internal object MsepAction : Function0<Unit> { override fun invoke() {} }
