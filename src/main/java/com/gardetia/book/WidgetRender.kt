/*
 * Renders two home-screen widgets, a match GT grid and an 11-row session ladder, as RemoteViews,
 * plus a plain-text summary of the same data. refreshAll is the entry point for the widgets: on
 * one background thread it clears the agent matches cache, then renders GT and then Session, and
 * each render falls back to a message view if it throws. Each render checks the login token, its
 * show pref and agent mode in that order. The normal path queries trading_sessions and related
 * tables through Supa.getArray, and the agent path goes through agentMatches and Supa.agentCall.
 * Selection state lives in the Prefs keys watch_matches and sel_session, which toggleWatchMatch
 * and pickSession write before they re-render.
 */
package com.gardetia.book

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// ── Widget renderer ──
// Builds RemoteViews for the Match GT and Session home-screen widgets.
object WidgetRender {

    /**
     * Actions on the broadcasts built here: REFRESH comes from setTap and the agent client-list
     * template, and the PICK actions come from pickPI with the picked id in the intent's data Uri.
     */
    const val ACTION_REFRESH = "com.gardetia.book.REFRESH"
    const val ACTION_PICK_MATCH = "com.gardetia.book.PICK_MATCH"
    const val ACTION_PICK_SESSION = "com.gardetia.book.PICK_SESSION"
    /**
     * One worker thread runs every render in turn, so the GT and Session renders of one refresh
     * never overlap, and the network calls stay off the caller's thread.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor()

    // balance and theme colours
    private const val POS = 0xFF1565C0.toInt()
    /**
     * These 0xFF… literals are Long in Kotlin because they exceed Int.MAX_VALUE; toInt() keeps the
     * same ARGB bits as a negative Int, which is what setTextColor expects.
     */
    private const val NEG = 0xFFD81B60.toInt()
    /**
     * The _D variants replace POS and NEG when the dark theme is on.
     */
    private const val POS_D = 0xFF5AA0F0.toInt()
    private const val NEG_D = 0xFFFF6FA3.toInt()
    private const val DARK_TXT = 0xFF17384A.toInt()
    private const val LIGHT_TXT = 0xFFE8EEF1.toInt()
    /**
     * HILITE_D is used both as the dark brand colour and to mark the centre run of the session
     * ladder.
     */
    private const val HILITE_D = 0xFF57C7D6.toInt()

    private const val TEAL = 0xFF1F4E5F.toInt()
    /**
     * -1 as an Int is 0xFFFFFFFF, which is opaque white in ARGB. It is the text colour of a
     * highlighted chip.
     */
    private const val WHITE = -1
    /**
     * This text is shown when there is nothing live to render, both as a whole-widget message and
     * inside a block.
     */
    private const val NO_UPDATES = "No updates available"

    // The agent matches list, cached briefly so the GT and Session renders
    // of one refresh share a single request.
    @Volatile private var mMatches: JSONObject? = null
    /**
     * The time of the last fetch, used with MATCHES_TTL_MS to decide whether mMatches is still
     * fresh.
     */
    @Volatile private var mMatchesAt: Long = 0
    private val MATCHES_TTL_MS = 3000L
    /**
     * Returns the cached response while it is under 3 s old. For example, a fetch at t=1000 ms is
     * reused by a call at t=2500 (1500 < 3000), but a call at t=4000 fetches again. Every caller
     * reaches this through refreshAll's executor.
     */
    private fun agentMatches(c: Context): JSONObject {
        val now = System.currentTimeMillis()
        mMatches?.let { if (now - mMatchesAt < MATCHES_TTL_MS) return it }
        val mr = Supa.agentCall(c, JSONObject().put("action", "matches"))
        mMatches = mr; mMatchesAt = now
        return mr
    }

    // ids: MATCH GT
    private val GT_CHIP = intArrayOf(R.id.gt_c1, R.id.gt_c2, R.id.gt_c3, R.id.gt_c4)
    // SESSION
    private val SE_CHIP = intArrayOf(R.id.se_c1, R.id.se_c2, R.id.se_c3, R.id.se_c4)

    // ids: SESSION
    private val SE_R = intArrayOf(R.id.se_r1, R.id.se_r2, R.id.se_r3, R.id.se_r4, R.id.se_r5, R.id.se_r6, R.id.se_r7, R.id.se_r8, R.id.se_r9, R.id.se_r10, R.id.se_r11)
    /**
     * SE_R and SE_N are parallel. Row i uses SE_R[i] for the run number and SE_N[i] for the net,
     * and the loops index SE_N with SE_R.indices, so both arrays must stay the same length.
     */
    private val SE_N = intArrayOf(R.id.se_n1, R.id.se_n2, R.id.se_n3, R.id.se_n4, R.id.se_n5, R.id.se_n6, R.id.se_n7, R.id.se_n8, R.id.se_n9, R.id.se_n10, R.id.se_n11)

    // per-match-block ids (index = block 0..2)
    private val M_BLOCK = intArrayOf(R.id.m1_block, R.id.m2_block, R.id.m3_block)
    /**
     * Like M_BLOCK, these are indexed by block 0..2, and the renders loop over exactly three
     * blocks.
     */
    private val M_TITLE = intArrayOf(R.id.m1_title, R.id.m2_title, R.id.m3_title)
    private val M_NODATA = intArrayOf(R.id.m1_nodata, R.id.m2_nodata, R.id.m3_nodata)
    private val M_GRID = intArrayOf(R.id.m1_grid, R.id.m2_grid, R.id.m3_grid)
    // posC() / negC(): balance colours for the dark and light themes.
    private fun posC(dark: Boolean) = if (dark) POS_D else POS
    private fun negC(dark: Boolean) = if (dark) NEG_D else NEG
    private val M_CORNER = intArrayOf(R.id.m1_corner, R.id.m2_corner, R.id.m3_corner)
    private val M_LABEL = intArrayOf(R.id.m1_label, R.id.m2_label, R.id.m3_label)
    // labelC(): label/heading colour — light on a dark theme, navy otherwise.
    private fun labelC(dark: Boolean) = if (dark) LIGHT_TXT else DARK_TXT
    /**
     * M_T[block][slot] is a team heading cell. Four slots per block means a match with more than
     * four teams shows only its first four.
     */
    private val M_T = arrayOf(
        intArrayOf(R.id.m1_t1, R.id.m1_t2, R.id.m1_t3, R.id.m1_t4),
        intArrayOf(R.id.m2_t1, R.id.m2_t2, R.id.m2_t3, R.id.m2_t4),
        intArrayOf(R.id.m3_t1, R.id.m3_t2, R.id.m3_t3, R.id.m3_t4))
    /**
     * M_V[block][slot] is the value cell under the matching M_T heading.
     */
    private val M_V = arrayOf(
        intArrayOf(R.id.m1_v1, R.id.m1_v2, R.id.m1_v3, R.id.m1_v4),
        intArrayOf(R.id.m2_v1, R.id.m2_v2, R.id.m2_v3, R.id.m2_v4),
        intArrayOf(R.id.m3_v1, R.id.m3_v2, R.id.m3_v3, R.id.m3_v4))

    /** Reads the "dark" pref and returns true for dark mode. */
    private fun isDark(c: Context) = Prefs.getBool(c, "dark", false)

    // A match counts as finished/declared only when result is non-null and non-blank
    private fun declared(m: JSONObject) =
        !m.isNull("result") && m.optString("result").trim().isNotEmpty()


    /**
     * Defaults to an empty string, which computeSummary replaces with "Live" or the match label.
     */
    private fun brandName(c: Context): String =
        Prefs.get(c, "biz_name", "")

    // brandC(): brand/accent colour — teal on the light theme.
    private fun brandC(dark: Boolean) = if (dark) HILITE_D else TEAL


    /**
     * When true, renderGt and renderSession hand over to the agent renders, which use agentCall
     * data in place of the direct table queries.
     */
    private fun isAgent(c: Context) = Prefs.getBool(c, "is_agent", false)

    // Cell backgrounds for the grid headings and numbers.
    private fun headBg(dark: Boolean) = if (dark) R.drawable.cell_head_dark else R.drawable.cell_head
    /**
     * numBg is the background for value cells, and headBg is the background for headings and
     * labels.
     */
    private fun numBg(dark: Boolean) = if (dark) R.drawable.cell_num_dark else R.drawable.cell_num

    /**
     * Sets the background and colours of every fixed cell in all three blocks, hidden or not, so
     * any block shown later already matches the theme. Callers run it before filling in content.
     * The light empty-message colour is a fixed literal.
     */
    private fun themeGt(rv: RemoteViews, dark: Boolean) {
        rv.setInt(R.id.gt_root, "setBackgroundResource",
            if (dark) R.drawable.widget_bg_dark else R.drawable.widget_bg)
        rv.setTextColor(R.id.gt_brand, brandC(dark))
        rv.setTextColor(R.id.gt_empty, if (dark) LIGHT_TXT else 0xFF55666E.toInt())
        for (i in 0 until 3) {
            rv.setInt(M_CORNER[i], "setBackgroundResource", headBg(dark))
            rv.setInt(M_LABEL[i], "setBackgroundResource", headBg(dark))
            rv.setTextColor(M_LABEL[i], labelC(dark))
            rv.setInt(M_NODATA[i], "setBackgroundResource", numBg(dark))
            rv.setTextColor(M_NODATA[i], labelC(dark))
            for (col in M_T[i]) {
                rv.setInt(col, "setBackgroundResource", headBg(dark))
                rv.setTextColor(col, labelC(dark))
            }
            for (col in M_V[i]) {
                rv.setInt(col, "setBackgroundResource", numBg(dark))
            }
        }
    }

    /**
     * Themes the Session layout. Run-number cells get the heading background and net cells get the
     * number background.
     */
    private fun themeSe(rv: RemoteViews, dark: Boolean) {
        rv.setInt(R.id.se_root, "setBackgroundResource",
            if (dark) R.drawable.widget_bg_dark else R.drawable.widget_bg)
        rv.setTextColor(R.id.se_brand, brandC(dark))
        rv.setTextColor(R.id.se_empty, if (dark) LIGHT_TXT else 0xFF55666E.toInt())
        rv.setInt(R.id.se_hr, "setBackgroundResource", headBg(dark))
        rv.setInt(R.id.se_hn, "setBackgroundResource", headBg(dark))
        rv.setTextColor(R.id.se_hr, labelC(dark))
        rv.setTextColor(R.id.se_hn, labelC(dark))
        for (id in SE_R) rv.setInt(id, "setBackgroundResource", headBg(dark))
        for (id in SE_N) rv.setInt(id, "setBackgroundResource", numBg(dark))
    }

    // Text size in sp.
    private fun setSp(rv: RemoteViews, id: Int, sp: Float) =
        rv.setTextViewTextSize(id, android.util.TypedValue.COMPLEX_UNIT_SP, sp)

    // ── Controls ──  (flip Prefs first, then re-render)

    /** Re-renders both widgets on the background thread. */
    fun refreshAll(c: Context) {
        // Everything below runs on the single worker thread, so this call returns at once.
        exec.execute {
            // Clearing the cache makes this refresh fetch again. The GT render then fills the
            // cache, and the Session render reuses it if it follows within the TTL.
            mMatches = null  // drop the cached matches list → refetch
            // Each render has its own try, so a failure in GT still lets Session render. The
            // exception text replaces the widget's content.
            try { renderGt(c) } catch (e: Exception) { gtMessage(c, "Error: " + (e.message ?: "")) }
            try { renderSession(c) } catch (e: Exception) { seMessage(c, "Error: " + (e.message ?: "")) }
        }
    }

    /** Title and body text produced by computeSummary(). */
    data class LiveData(val title: String, val body: String)

    // ── MATCH GT ── up to 3 undeclared matches ─────────────────────────────

    /** Undeclared matches, in input order. */
    private fun undeclaredMatches(matches: JSONArray): List<JSONObject> {
        /**
         * Keeps the input order, which is newest first because the callers' query sorts by
         * trade_date then created_at, both descending.
         */
        val out = ArrayList<JSONObject>()
        for (i in 0 until matches.length()) {
            val m = matches.getJSONObject(i)
            if (!declared(m)) out.add(m)
        }
        return out
    }

    /**
     * Choose which matches to show: the live matches on the user's watch
     * list (≤3), else just the newest undeclared match.
     */
    private fun chooseGtMatches(c: Context, matches: JSONArray): List<JSONObject> {
        // Returns at most three matches, and at least one whenever any match is undeclared.
        val live = undeclaredMatches(matches)
        if (live.isEmpty()) return emptyList()

        // The watch list is a comma-separated string. For example, " a, b,,c" becomes [a, b, c]:
        // blanks are dropped and spaces trimmed.
        val watchIds = Prefs.get(c, "watch_matches", "")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (watchIds.isNotEmpty()) {
            val byId = HashMap<String, JSONObject>()
            for (m in live) byId[m.optString("id")] = m
            // The result follows watch-list order, not match order, and ids that are not live are
            // skipped. With watch [c, a] and live ids a, b, c, the result is [c, a].
            val chosen = watchIds.mapNotNull { id -> byId[id] }
            val result = chosen.take(3)
            if (result.isNotEmpty()) return result
            // Watch list set but none matched live matches — fall back to newest
        }
        // No usable watch list → show the single newest live match
        return listOf(live[0])
    }

    // Broadcast PendingIntent carrying the picked id in its data Uri
    private fun pickPI(c: Context, cls: Class<*>, action: String, id: String, req: Int): PendingIntent {
        // Uri.fromParts encodes the id as the scheme-specific part of a "pick:" Uri. Because
        // Intent.filterEquals compares the data, each id yields its own PendingIntent even before
        // the request code is considered.
        val i = Intent(c, cls).setAction(action).setData(Uri.fromParts("pick", id, null))
        // FLAG_IMMUTABLE is required when targeting Android 12 or later. FLAG_UPDATE_CURRENT makes
        // a matching existing PendingIntent take this intent's extras.
        return PendingIntent.getBroadcast(c, req, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // Short chip label: use name if set, else team1 v team2, abbreviated
    private fun chipLabel(m: JSONObject): String {
        // When the name is blank, the label is built from the teams. If both teams are blank as
        // well, it comes out as " v ".
        val raw = m.optString("name").trim().ifEmpty {
            val t1 = m.optString("team1").trim(); val t2 = m.optString("team2").trim()
            "$t1 v $t2"
        }
        // Labels longer than 16 characters become the first 15 plus an ellipsis, which is 16 in
        // total. For example, "abcdefghijklmnopq" (17 characters) becomes "abcdefghijklmno…".
        return if (raw.length > 16) raw.substring(0, 15) + "…" else raw
    }

    /** Toggles id in/out of the watch list (max 3) then refreshes all. */
    fun toggleWatchMatch(c: Context, id: String) {
        val current = Prefs.get(c, "watch_matches", "")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        // A tapped id that is already watched is removed. A new id is added only while fewer than
        // three are watched, so a tap on a fourth match rewrites the list unchanged.
        if (current.contains(id)) current.remove(id)
        else if (current.size < 3) current.add(id)
        // Prefs is written before refreshAll because the worker reads watch_matches while it
        // renders.
        Prefs.set(c, "watch_matches", current.joinToString(","))
        refreshAll(c)
    }

    /** Saves the selected session id then refreshes all. */
    fun pickSession(c: Context, id: String) {
        // The id is stored as given. renderSession uses it only if it names a live session of the
        // primary match, and otherwise shows the newest live session.
        Prefs.set(c, "sel_session", id)
        refreshAll(c)
    }

    /** Fill the chip row: up to 4 match pills, highlighted = currently watched; tap toggles. */
    private fun renderMatchChips(c: Context, rv: RemoteViews, live: List<JSONObject>, watch: Set<String>) {
        // Watched ids that are no longer live have no chip to untoggle them, so they are dropped
        // and free their slots, as the settings screen does.
        val liveIds = live.map { it.optString("id") }
        // Rewrites the saved list keeping only live ids. For example, a saved "a,z" with live ids
        // [a, b] becomes "a". This runs before the early return below, so the list is pruned even
        // when the chip row is hidden. The watch set passed in for this render is not changed.
        if (!liveIds.containsAll(watch)) Prefs.set(c, "watch_matches", Prefs.get(c, "watch_matches", "")
            .split(",").map { it.trim() }.filter { it in liveIds }.joinToString(","))
        // With fewer than two live matches there is nothing to choose between, so the chip row is
        // hidden.
        if (live.size < 2) { rv.setViewVisibility(R.id.gt_sel, View.GONE); return }
        rv.setViewVisibility(R.id.gt_sel, View.VISIBLE)
        // Only the first four live matches get chips, so later ones cannot be toggled from the
        // widget.
        val show = live.take(GT_CHIP.size)
        for (i in GT_CHIP.indices) {
            if (i < show.size) {
                val m = show[i]
                val id = m.optString("id")
                // With no watch list, the first chip is lit. That mirrors chooseGtMatches and the
                // agent path, which both fall back to the first live match.
                val on = watch.contains(id) || (watch.isEmpty() && i == 0)
                rv.setViewVisibility(GT_CHIP[i], View.VISIBLE)
                rv.setTextViewText(GT_CHIP[i], chipLabel(m))
                rv.setInt(GT_CHIP[i], "setBackgroundResource",
                    if (on) R.drawable.chip_on else R.drawable.chip_off)
                rv.setTextColor(GT_CHIP[i], if (on) WHITE else TEAL)
                // Request codes 2000+i give each chip slot its own PendingIntent, on top of the
                // per-id data Uri.
                rv.setOnClickPendingIntent(GT_CHIP[i],
                    pickPI(c, GtWidget::class.java, ACTION_PICK_MATCH, id, 2000 + i))
            } else {
                rv.setViewVisibility(GT_CHIP[i], View.GONE)
            }
        }
    }

    /** Fill the session chip row: up to 4 session pills, highlighted = selected; tap picks. */
    private fun renderSessionChips(c: Context, rv: RemoteViews, live: List<JSONObject>, selId: String) {
        // Callers pass the id of the session actually rendered, so the highlight follows the
        // fallback to the first live session when the saved selection is not live.
        if (live.size < 2) { rv.setViewVisibility(R.id.se_sel, View.GONE); return }
        rv.setViewVisibility(R.id.se_sel, View.VISIBLE)
        val show = live.take(SE_CHIP.size)
        for (i in SE_CHIP.indices) {
            if (i < show.size) {
                val s = show[i]
                val id = s.optString("id")
                val on = id == selId || (selId.isEmpty() && i == 0)
                rv.setViewVisibility(SE_CHIP[i], View.VISIBLE)
                rv.setTextViewText(SE_CHIP[i], s.optString("name").ifEmpty { "Session" })
                rv.setInt(SE_CHIP[i], "setBackgroundResource",
                    if (on) R.drawable.chip_on else R.drawable.chip_off)
                rv.setTextColor(SE_CHIP[i], if (on) WHITE else TEAL)
                rv.setOnClickPendingIntent(SE_CHIP[i],
                    pickPI(c, SessionWidget::class.java, ACTION_PICK_SESSION, id, 3000 + i))
            } else {
                rv.setViewVisibility(SE_CHIP[i], View.GONE)
            }
        }
    }

    private fun renderGt(c: Context) {
        // A missing token stops the render before any network request is made.
        if (Prefs.token(c).isEmpty()) { gtMessage(c, "Log in to the app"); return }
        // show_gt defaults to true, so the widget renders unless it has been turned off
        // explicitly.
        if (!Prefs.getBool(c, "show_gt", true)) { gtMessage(c, "Match GT — off"); return }
        if (isAgent(c)) { renderGtAgent(c); return }

        // Newest first. This order decides which match chooseGtMatches falls back to.
        val matches = Supa.getArray(c, "trading_sessions?select=*&order=trade_date.desc,created_at.desc")
        if (matches.length() == 0) { gtMessage(c, "No matches yet"); return }

        val live = undeclaredMatches(matches)
        if (live.isEmpty()) { gtMessage(c, NO_UPDATES); return }
        val chosen = chooseGtMatches(c, matches)
        if (chosen.isEmpty()) { gtMessage(c, NO_UPDATES); return }

        val dark = isDark(c)
        val rv = RemoteViews(c.packageName, R.layout.widget_gt)
        themeGt(rv, dark)
        rv.setTextViewText(R.id.gt_brand, brandName(c))
        rv.setViewVisibility(R.id.gt_empty, View.GONE)
        // Read before renderMatchChips prunes the saved list, so it still holds any ids that are
        // no longer live.
        val watchSet = Prefs.get(c, "watch_matches", "")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }.toHashSet()
        renderMatchChips(c, rv, live, watchSet)
        // One block per chosen match, up to three; the rest are hidden.
        for (i in 0 until 3) {
            if (i < chosen.size) renderBlock(c, rv, i, chosen[i], dark)
            else rv.setViewVisibility(M_BLOCK[i], View.GONE)
        }
        rv.setTextViewText(R.id.gt_footer, "updated " + now() + "  ·  tap to refresh")
        // A tap anywhere on the root sends ACTION_REFRESH to GtWidget.
        setTap(c, rv, R.id.gt_root, GtWidget::class.java)
        // The update goes to the provider component, so every placed GtWidget instance receives
        // the same views.
        push(c, GtWidget::class.java, rv)
    }

    /** One match block: title plus team/GT cells, or a note once declared. */
    private fun renderBlock(c: Context, rv: RemoteViews, i: Int, m: JSONObject, dark: Boolean) {
        rv.setViewVisibility(M_BLOCK[i], View.VISIBLE)
        rv.setTextViewText(M_TITLE[i], matchLabel(m))
        if (declared(m)) {
            rv.setViewVisibility(M_NODATA[i], View.VISIBLE)
            rv.setTextViewText(M_NODATA[i], NO_UPDATES)
            rv.setViewVisibility(M_GRID[i], View.GONE)
            return
        }
        rv.setViewVisibility(M_NODATA[i], View.GONE)
        rv.setViewVisibility(M_GRID[i], View.VISIBLE)
        val teams = teamsOf(m)
        val id = m.optString("id")
        // Each shown block makes its own trades request, so up to three extra network calls per GT
        // render, all on the worker thread.
        val trades = Supa.getArray(c, "trading_entries?select=*&session_id=eq.$id")
        // The result is read as one value per team position, matching teams[k] in the loop below.
        val totals = Calc.gt(teams, trades)
        for (k in 0 until 4) {
            if (k < teams.size) {
                rv.setViewVisibility(M_T[i][k], View.VISIBLE)
                rv.setViewVisibility(M_V[i][k], View.VISIBLE)
                rv.setTextViewText(M_T[i][k], teams[k])
                rv.setTextColor(M_T[i][k], labelC(dark))
                rv.setTextViewText(M_V[i][k], inr(totals[k]))
                // Only negative totals use the negative colour; zero shows in the positive colour.
                rv.setTextColor(M_V[i][k], if (totals[k] < 0) negC(dark) else posC(dark))
            } else {
                rv.setViewVisibility(M_T[i][k], View.GONE)
                rv.setViewVisibility(M_V[i][k], View.GONE)
            }
        }
    }

    /** MATCH GT widget showing only a message; the match blocks are hidden. */
    private fun gtMessage(c: Context, msg: String) {
        // Hides the chip row and all three blocks, and the footer shows no time because nothing
        // was loaded.
        val dark = isDark(c)
        val rv = RemoteViews(c.packageName, R.layout.widget_gt)
        themeGt(rv, dark)
        rv.setTextViewText(R.id.gt_brand, brandName(c))
        rv.setViewVisibility(R.id.gt_sel, View.GONE)
        for (i in 0 until 3) rv.setViewVisibility(M_BLOCK[i], View.GONE)
        rv.setViewVisibility(R.id.gt_empty, View.VISIBLE)
        rv.setTextViewText(R.id.gt_empty, msg)
        rv.setTextViewText(R.id.gt_footer, "tap to refresh")
        setTap(c, rv, R.id.gt_root, GtWidget::class.java)
        push(c, GtWidget::class.java, rv)
    }

    /**
     * Gives the first watched live match in watch-list order, otherwise the newest live match, or
     * null when none is live. The Session render and computeSummary both use it.
     */
    private fun primaryMatch(c: Context, matches: JSONArray): JSONObject? =
        chooseGtMatches(c, matches).firstOrNull()

    private fun renderSession(c: Context) {
        if (Prefs.token(c).isEmpty()) { seMessage(c, "Log in to the app"); return }
        if (!Prefs.getBool(c, "show_session", true)) { seMessage(c, "Session — off"); return }
        if (isAgent(c)) { renderSessionAgent(c); return }

        val matches = Supa.getArray(c, "trading_sessions?select=*&order=trade_date.desc,created_at.desc")
        if (matches.length() == 0) { seMessage(c, "No matches yet"); return }

        // Live sessions of the primary match; the user's selection picks one.
        val m = primaryMatch(c, matches) ?: run { seMessage(c, NO_UPDATES); return }
        val mid = m.optString("id")
        // Sessions come newest first, so mss[0], the fallback below, is the newest live session.
        val ms = Supa.getArray(c, "match_sessions?select=*&match_id=eq.$mid&order=created_at.desc")
        val mss = ArrayList<JSONObject>()
        for (i in 0 until ms.length()) {
            val s = ms.getJSONObject(i)
            // A session counts as live while its result is null or blank, the same rule declared() applies
            // to matches.
            if (s.isNull("result") || s.optString("result").trim().isEmpty()) mss.add(s)
        }
        if (mss.isEmpty()) { seMessage(c, NO_UPDATES); return }
        val selId = Prefs.get(c, "sel_session", "")
        // The saved selection applies only if it is among this match's live sessions. For example,
        // a saved id from another match falls back to mss[0].
        val s = mss.firstOrNull { it.optString("id") == selId } ?: mss[0]
        val sid = s.optString("id")
        // Deleted bets are excluded and the newest comes first, so bets[0] is the latest bet.
        val bets = Supa.getArray(c, "session_bets?select=*&session_id=eq.$sid&deleted=eq.false&order=created_at.desc")

        val dark = isDark(c)
        val rv = RemoteViews(c.packageName, R.layout.widget_session)
        themeSe(rv, dark)
        rv.setTextViewText(R.id.se_brand, brandName(c))
        rv.setViewVisibility(R.id.se_empty, View.GONE)
        rv.setViewVisibility(R.id.se_title, View.VISIBLE)
        rv.setViewVisibility(R.id.se_head, View.VISIBLE)
        rv.setViewVisibility(R.id.se_rows, View.VISIBLE)
        renderSessionChips(c, rv, mss, sid)

        // The 11-row net ladder, centred on the most recent bet's run.
        val sname = s.optString("name").ifEmpty { "Session" }
        // The run of the latest bet; -1 when there are no bets or the bet has no integer run.
        val center = if (bets.length() > 0) bets.getJSONObject(0).optInt("run", -1) else -1
        // Starting five runs before the centre puts it on row 5, the middle of 11. For example,
        // centre 40 shows runs 35..45, and centre 3 clamps to start 0, shows runs 0..10 and puts
        // the centre on row 3. Without bets the start comes from the layfrom pref, which defaults
        // to 1.
        val start = if (center >= 0) maxOf(0, center - 5) else Prefs.getInt(c, "layfrom", 1)
        rv.setTextViewText(R.id.se_title, "SESSION — $sname")
        for (i in SE_R.indices) {
            val run = start + i
            // One Calc.np call per row, each with the same bets and that row's run.
            val net = Calc.np(bets, run)
            rv.setTextViewText(SE_R[i], run.toString())
            // The centre row's run number takes the brand colour; the other rows use the label
            // colour.
            rv.setTextColor(SE_R[i], if (run == center) (if (dark) HILITE_D else TEAL) else labelC(dark))
            rv.setTextViewText(SE_N[i], inr(net))
            // The net text size is set on every render, so it is fixed at 16 sp in the remote
            // views.
            setSp(rv, SE_N[i], 16f)
            rv.setTextColor(SE_N[i], if (net < 0) negC(dark) else posC(dark))
        }
        rv.setTextViewText(R.id.se_footer, "updated " + now() + "  ·  tap to refresh")
        setTap(c, rv, R.id.se_root, SessionWidget::class.java)
        push(c, SessionWidget::class.java, rv)
    }

    /** SESSION widget showing only a message; the ladder grid is
     *  hidden so the words don't collide with 11 run rows. */
    private fun seMessage(c: Context, msg: String) {
        // Hides the chip row, title, header and ladder so that only the message shows in the body.
        val dark = isDark(c)
        val rv = RemoteViews(c.packageName, R.layout.widget_session)
        themeSe(rv, dark)
        rv.setTextViewText(R.id.se_brand, brandName(c))
        rv.setViewVisibility(R.id.se_sel, View.GONE)
        rv.setViewVisibility(R.id.se_title, View.GONE)
        rv.setViewVisibility(R.id.se_head, View.GONE)
        rv.setViewVisibility(R.id.se_rows, View.GONE)
        rv.setViewVisibility(R.id.se_empty, View.VISIBLE)
        rv.setTextViewText(R.id.se_empty, msg)
        rv.setTextViewText(R.id.se_footer, "tap to refresh")
        setTap(c, rv, R.id.se_root, SessionWidget::class.java)
        push(c, SessionWidget::class.java, rv)
    }

    // ── AGENT MODE: the agent's share from the agent_book call ──

    private fun jsonStrList(a: JSONArray?): List<String> =
        (0 until (a?.length() ?: 0)).map { a?.optString(it).orEmpty() }
    /**
     * A null array gives an empty list, and entries that are not numbers become 0.0. The Int
     * version below does the same with 0.
     */
    private fun jsonDblList(a: JSONArray?): List<Double> =
        (0 until (a?.length() ?: 0)).map { a?.optDouble(it, 0.0) ?: 0.0 }
    private fun jsonIntList(a: JSONArray?): List<Int> =
        (0 until (a?.length() ?: 0)).map { a?.optInt(it, 0) ?: 0 }

    /**
     * Whole percentages drop the decimal. For example, 25.0 gives "25" and 12.5 gives "12.5".
     */
    private fun trimPct(p: Double): String =
        if (p == Math.floor(p)) p.toInt().toString() else p.toString()


    /** Agent GT widget: match chips + the overall share row + a
     *  per-client list (fed through a remote adapter, since the client
     *  count varies), from agent_book(scope=match). */
    private fun renderGtAgent(c: Context) {
        // Uses the shared cached response, and a missing "matches" key gives an empty array. Agent
        // matches mark declaration with a boolean "declared" flag, not a result field.
        val matches = (agentMatches(c).optJSONArray("matches") ?: JSONArray())
        val live = ArrayList<JSONObject>()
        for (i in 0 until matches.length()) {
            val m = matches.getJSONObject(i)
            if (!m.optBoolean("declared", false)) live.add(m)
        }
        if (live.isEmpty()) { gtMessage(c, NO_UPDATES); return }
        val watch = Prefs.get(c, "watch_matches", "")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // Picks a single match: the first live match, in live order, whose id is on the watch
        // list, otherwise the first live match. This differs from chooseGtMatches, which follows
        // watch-list order and shows up to three matches.
        val sel = live.firstOrNull { watch.contains(it.optString("id")) } ?: live[0]

        // The match id is sent under the key "session_id", with scope "match".
        val book = Supa.agentCall(c, JSONObject().put("action", "agent_book")
            .put("scope", "match").put("session_id", sel.optString("id")))
        val teams = jsonStrList(book.optJSONArray("teams"))
        val combined = jsonDblList(book.optJSONArray("combined"))
        val per = book.optJSONArray("perClient") ?: JSONArray()

        val dark = isDark(c)
        val rv = RemoteViews(c.packageName, R.layout.widget_gt)
        themeGt(rv, dark)
        rv.setTextViewText(R.id.gt_brand, brandName(c))
        rv.setViewVisibility(R.id.gt_empty, View.GONE)
        // Also prunes watch_matches to live ids, as in the normal path.
        renderMatchChips(c, rv, live, watch.toHashSet())

        // Block 1 = the agent's own share; blocks 2-3 unused.
        renderShareBlock(rv, 0, "Your share — all", teams, combined, dark)
        // Blocks 2 and 3 are hidden explicitly because the layout may still show them from an
        // earlier normal-mode render.
        rv.setViewVisibility(M_BLOCK[1], View.GONE)
        rv.setViewVisibility(M_BLOCK[2], View.GONE)

        // Per-client share rows.
        val rows = JSONArray()
        // One row per client entry. The title is the party followed by the trimmed percentage,
        // such as "  (12.5%)".
        for (i in 0 until per.length()) {
            val pc = per.getJSONObject(i)
            val item = JSONObject()
            item.put("title", pc.optString("party") + "  (" + trimPct(pc.optDouble("pct", 0.0)) + "%)")
            // Each row carries its own copy of the team names, so a row can be drawn from its JSON
            // alone.
            item.put("teams", JSONArray(teams))
            item.put("vals", pc.optJSONArray("totals") ?: JSONArray())
            rows.put(item)
        }
        // The rows are cached in Prefs for the clients list adapter; the
        // service intent gets its own Uri as data so it stays distinct.
        Prefs.set(c, "agent_clients_cache", rows.toString())
        rv.setViewVisibility(R.id.gt_clients, View.VISIBLE)
        val svcIntent = Intent(c, GtClientsService::class.java)
        // URI_INTENT_SCHEME serializes the intent, component included, into an "intent:" URI that
        // is then used as its data.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)))
        // setRemoteAdapter(int, Intent) is deprecated on newer API levels but still works.
        @Suppress("DEPRECATION")
        rv.setRemoteAdapter(R.id.gt_clients, svcIntent)
        // A tap on a row refreshes the widget.
        val tpl = PendingIntent.getBroadcast(c, 77,
            Intent(c, GtWidget::class.java).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Row click fill-in intents are merged into this template, and request code 77 keeps it
        // apart from the other broadcasts.
        rv.setPendingIntentTemplate(R.id.gt_clients, tpl)

        rv.setTextViewText(R.id.gt_footer, "updated " + now() + "  ·  tap to refresh")
        // In this mode the refresh tap is attached to the brand text, not the root, unlike the
        // other renders.
        setTap(c, rv, R.id.gt_brand, GtWidget::class.java)
        push(c, GtWidget::class.java, rv)

        // Reload the list data.
        val appW = AppWidgetManager.getInstance(c)
        val ids = appW.getAppWidgetIds(ComponentName(c, GtWidget::class.java))
        // Skipped when no GtWidget is placed. Otherwise the list's data is reloaded for every
        // instance.
        if (ids.isNotEmpty()) appW.notifyAppWidgetViewDataChanged(ids, R.id.gt_clients)
    }

    /**
     * Works like renderBlock but takes its values as a parameter instead of fetching trades. A
     * team without a value shows 0.00.
     */
    private fun renderShareBlock(rv: RemoteViews, idx: Int,
        title: String, teams: List<String>, vals: List<Double>, dark: Boolean) {
        rv.setViewVisibility(M_BLOCK[idx], View.VISIBLE)
        rv.setTextViewText(M_TITLE[idx], title)
        rv.setViewVisibility(M_NODATA[idx], View.GONE)
        rv.setViewVisibility(M_GRID[idx], View.VISIBLE)
        for (i in 0 until 4) {
            if (i < teams.size) {
                rv.setViewVisibility(M_T[idx][i], View.VISIBLE)
                rv.setViewVisibility(M_V[idx][i], View.VISIBLE)
                rv.setTextViewText(M_T[idx][i], teams[i])
                rv.setTextColor(M_T[idx][i], labelC(dark))
                val v = vals.getOrElse(i) { 0.0 }
                rv.setTextViewText(M_V[idx][i], inr(v))
                rv.setTextColor(M_V[idx][i], if (v < 0) negC(dark) else posC(dark))
            } else {
                rv.setViewVisibility(M_T[idx][i], View.GONE)
                rv.setViewVisibility(M_V[idx][i], View.GONE)
            }
        }
    }

    /** Agent session widget: session chips + an 11-run ladder of the
     *  agent's share from agent_book(scope=session). */
    private fun renderSessionAgent(c: Context) {
        // Shares the cached agent matches response with renderGtAgent within the TTL.
        val matches = (agentMatches(c).optJSONArray("matches") ?: JSONArray())
        val live = ArrayList<JSONObject>()
        for (i in 0 until matches.length()) {
            val m = matches.getJSONObject(i)
            if (!m.optBoolean("declared", false)) live.add(m)
        }
        if (live.isEmpty()) { seMessage(c, NO_UPDATES); return }
        val watch = Prefs.get(c, "watch_matches", "")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // Same match choice as renderGtAgent: the first watched live match, else the first live
        // match.
        val selM = live.firstOrNull { watch.contains(it.optString("id")) } ?: live[0]

        val sr = Supa.agentCall(c, JSONObject().put("action", "sessions")
            .put("match_id", selM.optString("id")))
        val sessions = sr.optJSONArray("sessions") ?: JSONArray()
        val sLive = ArrayList<JSONObject>()
        for (i in 0 until sessions.length()) {
            val s = sessions.getJSONObject(i)
            // Sessions also use the boolean "declared" flag.
            if (!s.optBoolean("declared", false)) sLive.add(s)
        }
        if (sLive.isEmpty()) { seMessage(c, NO_UPDATES); return }
        val selId = Prefs.get(c, "sel_session", "")
        // The saved selection applies only if it is live for this match; otherwise the first live
        // session is used.
        val s = sLive.firstOrNull { it.optString("id") == selId } ?: sLive[0]

        // The server is asked for 11 runs from layfrom, which matches the ladder's 11 rows. The
        // ladder is not centred on a bet as it is in the normal path.
        val layStart = Prefs.getInt(c, "layfrom", 1)
        val book = Supa.agentCall(c, JSONObject().put("action", "agent_book")
            .put("scope", "session").put("session_id", s.optString("id"))
            .put("start", layStart).put("count", 11))
        // Run labels come from the response, not from start+i.
        val runs = jsonIntList(book.optJSONArray("runs"))
        val vals = jsonDblList(book.optJSONArray("combined"))

        val dark = isDark(c)
        val rv = RemoteViews(c.packageName, R.layout.widget_session)
        themeSe(rv, dark)
        rv.setTextViewText(R.id.se_brand, brandName(c))
        rv.setViewVisibility(R.id.se_empty, View.GONE)
        rv.setViewVisibility(R.id.se_title, View.VISIBLE)
        rv.setViewVisibility(R.id.se_head, View.VISIBLE)
        rv.setViewVisibility(R.id.se_rows, View.VISIBLE)
        renderSessionChips(c, rv, sLive, s.optString("id"))
        rv.setTextViewText(R.id.se_title,
            "SESSION — " + s.optString("name").ifEmpty { "Session" } + "  (your share)")
        for (i in SE_R.indices) {
            // Rows beyond the returned runs are blanked but stay visible, so the grid keeps its
            // 11-row height.
            if (i < runs.size) {
                rv.setTextViewText(SE_R[i], runs[i].toString())
                // No centre row is highlighted in agent mode.
                rv.setTextColor(SE_R[i], labelC(dark))
                val v = vals.getOrElse(i) { 0.0 }
                rv.setTextViewText(SE_N[i], inr(v))
                setSp(rv, SE_N[i], 16f)
                rv.setTextColor(SE_N[i], if (v < 0) negC(dark) else posC(dark))
            } else {
                rv.setTextViewText(SE_R[i], "")
                rv.setTextViewText(SE_N[i], "")
            }
        }
        rv.setTextViewText(R.id.se_footer, "updated " + now() + "  ·  tap to refresh")
        setTap(c, rv, R.id.se_root, SessionWidget::class.java)
        push(c, SessionWidget::class.java, rv)
    }

    // ── Rendering ──


    /** Team names from the "teams" array, else team1/team2 (or "1"/"2"). */
    private fun teamsOf(m: JSONObject): List<String> {
        // Blank entries are dropped. If every entry is blank, or the array is missing or empty,
        // the list falls back to team1 and team2.
        val arr = m.optJSONArray("teams")
        if (arr != null && arr.length() > 0) {
            val t = (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotEmpty() }
            if (t.isNotEmpty()) return t
        }
        val t1 = m.optString("team1").trim(); val t2 = m.optString("team2").trim()
        // Blank team fields become "1" and "2", so the result always has exactly two entries here.
        return listOf(t1.ifEmpty { "1" }, t2.ifEmpty { "2" })
    }

    /** Full match label (name, or team1 v team2), plus the type if set. */
    private fun matchLabel(m: JSONObject): String {
        // For example, a name "Final" with type "T20" gives "Final (T20)", and a blank name uses
        // "team1 v team2".
        val name = m.optString("name").trim()
        val base = name.ifEmpty {
            val t1 = m.optString("team1").trim(); val t2 = m.optString("team2").trim()
            "$t1 v $t2"
        }
        val type = m.optString("type").trim()
        return if (type.isEmpty()) base else "$base ($type)"
    }

    /**
     * A new formatter per call, because SimpleDateFormat is not thread-safe. It shows hours and
     * minutes in the device's default time zone.
     */
    private fun now(): String = SimpleDateFormat("HH:mm", Locale.US).format(Date())

    /**
     * The update goes to the provider component, so every placed instance of that widget class
     * gets these views.
     */
    private fun push(c: Context, cls: Class<*>, rv: RemoteViews) =
        AppWidgetManager.getInstance(c).updateAppWidget(ComponentName(c, cls), rv)

    /**
     * The tapped view's id serves as the request code, so refresh intents attached to different
     * views stay separate PendingIntents.
     */
    private fun setTap(c: Context, rv: RemoteViews, id: Int, cls: Class<*>) {
        val i = Intent(c, cls).setAction(ACTION_REFRESH)
        rv.setOnClickPendingIntent(id, PendingIntent.getBroadcast(c, id, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    /** Rupee formatting: 2 decimals, Indian digit grouping. */
    fun inr(value: Double): String {
        val neg = value < 0
        // Rounds to two decimals first and then takes the absolute value; the sign is added back
        // at the end.
        val v = Math.abs(Math.round(value * 100.0) / 100.0)
        val intPart = v.toLong()
        // The fraction is recovered as a whole number of hundredths. For example, 12.9 gives 90,
        // printed as ".90".
        val dec = Math.round((v - intPart) * 100.0).toInt()
        var s = intPart.toString()
        // Indian grouping keeps the last three digits together and then groups in pairs. For
        // example, 12345678 becomes "1,23,45,678", and with the 12.9-style fraction above the
        // result would read "1,23,45,678.90".
        if (s.length > 3) {
            val last3 = s.substring(s.length - 3)
            var rest = s.substring(0, s.length - 3)
            val parts = StringBuilder()
            while (rest.length > 2) {
                parts.insert(0, "," + rest.substring(rest.length - 2))
                rest = rest.substring(0, rest.length - 2)
            }
            s = rest + parts + "," + last3
        }
        return (if (neg) "-" else "") + s + "." + String.format(Locale.US, "%02d", dec)
    }

    // ── Summary ──
    // Title plus the GT team-totals line and the session net line.
    fun computeSummary(c: Context): LiveData {
        // Not logged in → short message, no network
        if (Prefs.token(c).isEmpty())
            // A missing token returns at once, with no network request.
            return LiveData("Live", "Log in to the app")

        // Agent mode returns a fixed body without any network request.
        if (isAgent(c))
            return LiveData(brandName(c).ifEmpty { "Live" },
                "Tap a widget to see your share")

        // The same newest-first query as the widgets, so the primary match is chosen the same way.
        val matches = Supa.getArray(c, "trading_sessions?select=*&order=trade_date.desc,created_at.desc")
        if (matches.length() == 0)
            return LiveData("Live", "No matches yet")

        // The title is the brand name, or "Live" when it is blank.
        val m = primaryMatch(c, matches) ?: return LiveData(brandName(c).ifEmpty { "Live" }, NO_UPDATES)
        if (declared(m))
            return LiveData(brandName(c).ifEmpty { "Live" }, NO_UPDATES)

        val mid = m.optString("id")
        val teams = teamsOf(m)
        // The trades are fetched with the match id, as in renderBlock.
        val trades = Supa.getArray(c, "trading_entries?select=*&session_id=eq.$mid")
        val totals = Calc.gt(teams, trades)
        // Team totals are joined with four spaces. For example, teams [A, B] give "GT   A 1,200.00
        // B -50.00".
        val teamStr = "GT   " + teams.indices.joinToString("    ") { i ->
            "${teams[i]} ${inr(totals[i])}"
        }

        // Latest undeclared session
        val msLine = run {
            val ms = Supa.getArray(c, "match_sessions?select=*&match_id=eq.$mid&order=created_at.desc")
            if (ms.length() == 0) return@run "No session yet"
            // Takes the newest session with a null or blank result. Unlike renderSession, this
            // ignores the sel_session pref.
            val s = (0 until ms.length()).asSequence().map { ms.getJSONObject(it) }
                .firstOrNull { it.isNull("result") || it.optString("result").trim().isEmpty() }
                ?: return@run NO_UPDATES
            val sid = s.optString("id")
            val sname = s.optString("name").ifEmpty { "Session" }
            val bets = Supa.getArray(c, "session_bets?select=*&session_id=eq.$sid&deleted=eq.false&order=created_at.desc")
            val center = if (bets.length() > 0) bets.getJSONObject(0).optInt("run", -1) else -1
            // A five-run window centred on the latest bet's run. For example, centre 10 gives runs
            // 8..12, and centre 1 clamps to 0..4. Without bets it starts at layfrom.
            val start = if (center >= 0) maxOf(0, center - 2) else Prefs.getInt(c, "layfrom", 1)
            "$sname   " + (0 until 5).joinToString("   ") { i ->
                val run = start + i
                "$run:${inr(Calc.np(bets, run))}"
            }
        }

        // The brand name if set, otherwise the full match label.
        val title = brandName(c).ifEmpty { matchLabel(m) }
        // The body is two lines: the team totals, then the session line.
        return LiveData(title, "$teamStr\n$msLine")
    }
}
