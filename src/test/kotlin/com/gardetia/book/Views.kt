package com.gardetia.book

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Walks a view tree for assertions. */
object Views {
    fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    fun texts(v: View): List<String> = all(v).filterIsInstance<TextView>().map { it.text.toString() }
}
