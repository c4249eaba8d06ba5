package com.gardetia.book

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** View-tree look-ups and waiting for work that the app runs on its executors. */
object Ui {
    fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    fun texts(v: View): List<String> = all(v).filterIsInstance<TextView>().map { it.text.toString() }

    fun withText(v: View, text: String): TextView? = all(v).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    /** Panel pages: waits for the button (or the tab "More") that reads [text], then clicks it. */
    fun click(root: () -> View, text: String) {
        val f = { all(root()).lastOrNull { (it is android.widget.Button || text == "More") && (it as TextView).text.toString() == text } }
        waitFor { f() != null }; f()!!.performClick()
    }

    /** Runs the main looper until [cond] holds (background threads post their results to it). */
    fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }
}
