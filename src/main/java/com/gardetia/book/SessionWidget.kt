/*
 * Home-screen widget receiver: system updates and the refresh action both redraw through
 * WidgetRender.refreshAll. The pick action passes the intent data's scheme-specific part to
 * WidgetRender.pickSession, and a pick with no data does nothing.
 */
package com.gardetia.book

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

/** Session ladder home-screen widget: drawn by WidgetRender; a chip tap picks that session. */
class SessionWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, mgr: AppWidgetManager, ids: IntArray) = WidgetRender.refreshAll(c)

    override fun onReceive(c: Context, i: Intent) {
        super.onReceive(c, i)
        when (i.action) {
            WidgetRender.ACTION_REFRESH -> WidgetRender.refreshAll(c)
            WidgetRender.ACTION_PICK_SESSION -> i.data?.schemeSpecificPart?.let { WidgetRender.pickSession(c, it) }
        }
    }
}
