/*
 * Each call builds a new LinearLayout.LayoutParams that fills the parent's width and wraps its
 * content's height.
 */
package com.gardetia.book

import android.widget.LinearLayout

/** Creates full-width, wrap-height layout params. */
internal class FullWidthLayoutParams : () -> LinearLayout.LayoutParams {
    override fun invoke(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
}
