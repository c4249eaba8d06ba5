/*
 * Feeds a home-screen widget's list with one row per client, parsed from a JSON array stored under
 * the agent_clients_cache preference. The parsed array is held in rows. getCount and getViewAt
 * only read rows, so nothing appears until onDataSetChanged has loaded it. Each row fills up to
 * four team/value slot pairs and hides the unused ones.
 */
package com.gardetia.book

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import org.json.JSONArray
import org.json.JSONObject

/** The agent's per-client rows of the GT widget, read from the agent_clients_cache pref
 *  ({title, teams, vals} each, written by WidgetRender.renderGtAgent). */
class GtClientsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = Factory(applicationContext)

    class Factory(private val c: Context) : RemoteViewsFactory {
        private var rows = JSONArray()
        private val T = intArrayOf(R.id.row_t1, R.id.row_t2, R.id.row_t3, R.id.row_t4)
        private val V = intArrayOf(R.id.row_v1, R.id.row_v2, R.id.row_v3, R.id.row_v4)

        override fun onCreate() {}
        override fun onDataSetChanged() {
            // A missing preference reads as "[]", and text that fails to parse falls back to an
            // empty array, so the list shows no rows instead of failing.
            rows = try { JSONArray(Prefs.get(c, "agent_clients_cache", "[]")) } catch (e: Exception) { JSONArray() }
        }
        override fun onDestroy() {}
        override fun getCount(): Int = rows.length()
        override fun getViewAt(position: Int): RemoteViews {
            // A position past the end, or an entry that is not an object, becomes an empty object,
            // so that row draws with a blank title and all four slots hidden.
            val row = rows.optJSONObject(position) ?: JSONObject()
            val rv = RemoteViews(c.packageName, R.layout.widget_gt_client_row)
            rv.setTextViewText(R.id.row_title, row.optString("title"))
            val teams = row.optJSONArray("teams") ?: JSONArray(); val vals = row.optJSONArray("vals") ?: JSONArray()
            for (k in T.indices) {
                // Slots past the team count are set to GONE; with two teams, slots 2 and 3 hide. A
                // team with no matching vals entry shows 0.
                val shown = k < teams.length()
                rv.setViewVisibility(T[k], if (shown) View.VISIBLE else View.GONE)
                rv.setViewVisibility(V[k], if (shown) View.VISIBLE else View.GONE)
                if (!shown) continue
                val v = vals.optDouble(k, 0.0)
                rv.setTextViewText(T[k], teams.optString(k))
                rv.setTextViewText(V[k], WidgetRender.inr(v))
                // Negative values take the same pink used for NEG in MainActivity, and zero or
                // positive values take the POS blue.
                rv.setTextColor(V[k], if (v < 0) 0xFFD81B60.toInt() else 0xFF1565C0.toInt())
            }
            // a tap refreshes the widget through the list's PendingIntent template
            rv.setOnClickFillInIntent(R.id.row_root, Intent())
            return rv
        }
        override fun getLoadingView(): RemoteViews? = null
        override fun getViewTypeCount(): Int = 1
        override fun getItemId(position: Int): Long = position.toLong()
        override fun hasStableIds(): Boolean = false
    }
}
