package com.gardetia.book

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** "Add both": called once the GT widget is pinned, then asks the launcher for the Session widget. */
class PinReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        AppWidgetManager.getInstance(c).requestPinAppWidget(ComponentName(c, SessionWidget::class.java), null, null)
    }
}
