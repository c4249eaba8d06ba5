/*
 * Routes every touch to handlePan with the layout, height bounds and shared Ref holders for start
 * position, start height and a moved flag, and returns handlePan's result as the consumed flag.
 */
package com.gardetia.book

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

internal class PanTouchListener(private val activity: MainActivity, private val layout: FrameLayout, private val startX: Ref.FloatRef, private val startY: Ref.FloatRef, private val startHeight: Ref.FloatRef, private val moved: Ref.BooleanRef, private val minHeight: Int, private val maxHeight: Int) : View.OnTouchListener { override fun onTouch(view: View?, event: MotionEvent?): Boolean { return activity.handlePan(layout, startX, startY, startHeight, moved, minHeight, maxHeight, view, event) } }
