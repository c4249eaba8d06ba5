/*
 * Shows an agent's live book for one selected match and, optionally, one of its sessions, fetched
 * through Supa.agentCall and drawn as rows of fixed-width tables. onCreate builds a static header,
 * a match pill bar and an empty content column, then loads the match list. Picking a match loads
 * its book and its sessions, and picking a session loads that session's book. Each call runs on
 * its own background thread and hands its reply to the main thread, which stores it in the
 * activity's fields and rebuilds the content. A Handler loop refetches the selected books while
 * the activity is resumed.
 */
package com.gardetia.book

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// ============================================================================
// AGENT BOOK VIEWER
// ----------------------------------------------------------------------------
//   Scrollable book: match pills -> your share (combined) -> each client's
//   totals (+ their pct) -> session pills -> that session's runs -> your
//   share (combined) -> each client's nps.
//   Pure LinearLayout + horizontal scroll. Auto-refreshes every 2s.
// ============================================================================
class AgentBookActivity : AppCompatActivity() {

    // ---- colors ----
    private val POS = 0xFF1565C0.toInt(); private val NEG = 0xFFD81B60.toInt()
    private val DARK = 0xFF17384A.toInt(); private val TEAL = 0xFF1F4E5F.toInt()
    private val MUTED = 0xFF64757C.toInt(); private val LINE = 0xFFDDE5EA.toInt()
    private val HEAD = 0xFFEAF0F2.toInt(); private val PILL_OFF = 0xFFEDF2F4.toInt()

    // ---- state ----
    private var matches = JSONArray()
    /**
     * Sessions of the selected match. selectMatch resets this to empty, and each fetchSessions
     * reply replaces it whole, including a failed one.
     */
    private var sessions = JSONArray()
    /**
     * The selected ids decide which books the poll refetches. They are also compared with the id
     * captured at request time, so stale replies are dropped.
     */
    private var selMatchId: String? = null
    private var selSessionId: String? = null
    /**
     * While this is null, renderAll stops right after clearing the content, so nothing below the
     * pills shows until the selected match's book arrives.
     */
    private var matchBook: JSONObject? = null
    private var sessionBook: JSONObject? = null
    /**
     * Sideways scroll offsets of the previous content children, kept by child index. Children that
     * are not tables record 0.
     */
    private var scrollXs = listOf<Int>()

    /**
     * These are assigned in onCreate before any fetch starts, so every reply callback finds them
     * set.
     */
    private lateinit var pillBar: LinearLayout
    private lateinit var content: LinearLayout
    private lateinit var tvHint: TextView

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Each run refetches only what is selected and then reposts itself. One posted instance
     * therefore refreshes every 2000 ms until onPause removes it.
     */
    private val poll = object : Runnable {
        override fun run() {
            if (selMatchId != null) fetchMatchBook(true)
            if (selSessionId != null) fetchSessionBook(true)
            ui.postDelayed(this, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "My Book"
        val root = ScrollView(this).apply { setBackgroundColor(0xFFF2F5F6.toInt()) }
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(14), dp(14), dp(26)) }
        root.addView(col); setContentView(root)

        val biz = Prefs.get(this, "biz_name", "")
        col.addView(TextView(this).apply { text = if (biz.isNotEmpty()) biz else "My Book"; setTextColor(DARK); textSize = 20f; setTypeface(null, Typeface.BOLD) })
        col.addView(TextView(this).apply { text = "Your live book — scroll for all clients."; setTextColor(MUTED); textSize = 12f; setPadding(0, dp(2), 0, dp(10)) })

        val ps = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
        pillBar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        ps.addView(pillBar); col.addView(ps)

        tvHint = TextView(this).apply { setTextColor(MUTED); textSize = 13f; setPadding(0, dp(10), 0, 0); text = "Loading…" }
        col.addView(tvHint)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, 0) }
        col.addView(content)

        // Without a token no fetch starts, and nothing retries later, because the poll only
        // refetches books of an already selected match.
        if (Prefs.token(this).isEmpty()) tvHint.text = "Please log in first." else fetchMatches()
    }

    /**
     * The first poll comes 2000 ms after resuming. Pausing removes any pending run, so no refetch
     * happens while the activity is in the background.
     */
    override fun onResume() { super.onResume(); ui.postDelayed(poll, 2000) }
    override fun onPause() { super.onPause(); ui.removeCallbacks(poll) }

    // ---------------- DATA ----------------
    private fun fetchMatches() {
        thread {
            // Any exception becomes a null reply, which is handled below as a load failure.
            val r = try { Supa.agentCall(this, JSONObject().put("action", "matches")) } catch (_: Exception) { null }
            runOnUiThread {
                // The match list is fetched only from onCreate, so after this failure nothing in
                // the screen loads it again.
                if (r == null) { tvHint.text = "Couldn't load. Reopen to retry."; return@runOnUiThread }
                matches = r.optJSONArray("matches") ?: JSONArray()
                renderPills()
                // When matches exist and none is selected yet, the first one is selected. That
                // starts both the match book fetch and the sessions fetch.
                if (matches.length() == 0) tvHint.text = "No live matches with your clients right now."
                else { tvHint.text = ""; if (selMatchId == null) selectMatch(matches.getJSONObject(0).optString("id")) }
            }
        }
    }

    private fun fetchMatchBook(silent: Boolean) {
        // The id captured here is compared with selMatchId when the reply lands.
        val id = selMatchId ?: return
        thread {
            val r = try { Supa.agentCall(this, JSONObject().put("action", "agent_book").put("scope", "match").put("session_id", id)) } catch (_: Exception) { null }
            // A null or error reply keeps the previous matchBook, so a failed poll leaves the last
            // good book on screen instead of blanking it; a reply for a match no longer selected
            // is dropped.
            runOnUiThread { if (r != null && !r.has("error") && id == selMatchId) { matchBook = r; renderAll() } }
        }
    }

    private fun fetchSessions() {
        val id = selMatchId ?: return
        thread {
            val r = try { Supa.agentCall(this, JSONObject().put("action", "sessions").put("match_id", id)) } catch (_: Exception) { null }
            runOnUiThread {
                if (id != selMatchId) return@runOnUiThread   // another match was picked meanwhile
                // A null reply, or one without a sessions array, gives an empty list, which
                // renders as "No sessions in this match yet."
                sessions = r?.optJSONArray("sessions") ?: JSONArray()
                renderAll()   // show the session pills straight away
            }
        }
    }

    private fun fetchSessionBook(silent: Boolean) {
        val id = selSessionId ?: return
        thread {
            // An exception or error reply leaves the previous sessionBook in place, as happens for
            // the match book.
            val r = try { Supa.agentCall(this, JSONObject().put("action", "agent_book").put("scope", "session").put("session_id", id).put("start", 1).put("count", 11)) } catch (_: Exception) { null }
            runOnUiThread { if (r != null && !r.has("error") && id == selSessionId) { sessionBook = r; renderAll() } }
        }
    }

    // ---------------- ACTIONS ----------------
    private fun selectMatch(id: String) {
        // Clearing the session id and book together here, along with the id checks in the fetch
        // callbacks, keeps the old match's session data out of the new match's render. Until the
        // new book arrives, a renderAll triggered by the sessions reply clears the content and
        // stops at the matchBook check.
        selMatchId = id; selSessionId = null; sessionBook = null; sessions = JSONArray(); matchBook = null
        renderPills(); fetchMatchBook(false); fetchSessions()
    }
    private fun selectSession(id: String) {
        // Nothing is redrawn here. The new session's pill is highlighted only when its book reply,
        // or a polled match book, triggers renderAll.
        selSessionId = id; sessionBook = null; fetchSessionBook(false)
    }

    // ---------------- RENDER ----------------
    private fun renderPills() {
        // The bar is rebuilt from scratch so the highlight follows selMatchId. Each pill's click
        // handler captures its own id.
        pillBar.removeAllViews()
        for (i in 0 until matches.length()) {
            val m = matches.getJSONObject(i)
            val id = m.optString("id")
            val p = pill(labelOf(m), id == selMatchId)
            p.setOnClickListener { selectMatch(id) }
            pillBar.addView(p)
        }
    }

    private fun renderAll() {
        // Each repaint builds new tables; each keeps the sideways scroll of the one it replaces,
        // read only from laid-out tables, so two repaints before a layout keep it too.
        val old = (0 until content.childCount).map { content.getChildAt(it) }
        // For an empty content, all{} is true and scrollXs becomes empty. So after a render that
        // stopped at the matchBook check, the earlier offsets are lost.
        if (old.all { it.isLaidOut }) scrollXs = old.map { (it as? HorizontalScrollView)?.scrollX ?: 0 }
        content.removeAllViews()
        // Offsets are restored by position once the new views are attached. If the number of views
        // above a table changes, for example when a client is added, an offset lands on whatever
        // table now has that index.
        content.post { scrollXs.forEachIndexed { i, x -> (content.getChildAt(i) as? HorizontalScrollView)?.scrollTo(x, 0) } }
        val mb = matchBook ?: return

        // ===== MATCH =====
        val teams = strList(mb.optJSONArray("teams"))
        // matchById returns an empty object when the id is not in the list, and labelOf turns that
        // into "Match". The book's own name is used only when the match list is empty.
        val label = matchById(selMatchId).let { if (matches.length() > 0) labelOf(it) else mb.optString("name") }
        content.addView(section(label.ifEmpty { mb.optString("name") }))
        if (mb.optBoolean("declared")) content.addView(muted("Declared"))

        // The combined row and every client row share the header built from teams, so values match
        // teams by index.
        content.addView(tableView(teams, "Your share — all", numList(mb.optJSONArray("combined")), true))

        val cl = mb.optJSONArray("perClient") ?: JSONArray()
        content.addView(subTitle("Clients (${cl.length()})"))
        if (cl.length() == 0) content.addView(muted("No clients of yours are active in this match."))
        for (i in 0 until cl.length()) {
            val c = cl.getJSONObject(i)
            // Worked example: party "A" with pct 12.0 gives "A  (12%)"; with pct 12.5 it gives "A
            // (12.5%)".
            val who = c.optString("party") + "  (" + fmtPct(c.optDouble("pct", 0.0)) + "%)"
            content.addView(tableView(teams, who, numList(c.optJSONArray("totals")), false))
        }

        // ===== SESSION =====
        content.addView(subTitle("Sessions"))
        if (sessions.length() == 0) content.addView(muted("No sessions in this match yet."))
        else {
            // The session pills are rebuilt inside content on every renderAll, so their highlight
            // follows selSessionId.
            val hs = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
            val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            for (i in 0 until sessions.length()) {
                val s = sessions.getJSONObject(i)
                val id = s.optString("id")
                val nm = s.optString("name").ifEmpty { "Session" }
                val p = pill(nm, id == selSessionId)
                p.setOnClickListener { selectSession(id) }
                bar.addView(p)
            }
            hs.addView(bar); content.addView(hs)
        }

        val sb = sessionBook
        // selectMatch nulls the session id and book together, and a late reply for a session no
        // longer selected is dropped, so a book shows only under its own session.
        if (sb != null && selSessionId != null) {
            // Run values become whole-number column labels, because toInt truncates toward zero:
            // 45.0 gives "45", and 45.7 also gives "45".
            val runs = numList(sb.optJSONArray("runs")).map { it.toInt().toString() }
            val nm = sb.optString("name").ifEmpty { "Session" }
            content.addView(section("$nm — runs"))

            content.addView(tableView(runs, "Your share — all", numList(sb.optJSONArray("combined")), true))

            val sc = sb.optJSONArray("perClient") ?: JSONArray()
            content.addView(subTitle("Clients (${sc.length()})"))
            if (sc.length() == 0) content.addView(muted("No clients of yours are active in this session."))
            for (i in 0 until sc.length()) {
                val c = sc.getJSONObject(i)
                val who = c.optString("party") + "  (" + fmtPct(c.optDouble("pct", 0.0)) + "%)"
                // Each client's nps values line up with the runs columns by index, as in the
                // combined row.
                content.addView(tableView(runs, who, numList(c.optJSONArray("nps")), false))
            }
        }
    }

    // ---------------- UI BUILDERS ----------------
    // Scrollable table: header row (blank + columns) then a value row.
    private fun tableView(cols: List<String>, label: String, values: List<Double>, bold: Boolean): View {
        val scroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
        val vert = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // header
        val hr = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // The label column is 116 dp wide and every data column is 92 dp, so header and value
        // cells line up column for column.
        hr.addView(cell("", dp(116), HEAD, DARK, true, Gravity.START))
        for (c in cols) hr.addView(cell(c, dp(92), HEAD, DARK, true, Gravity.CENTER))
        vert.addView(hr)

        // value row
        val vr = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        vr.addView(cell(label, dp(116), Color.WHITE, DARK, bold, Gravity.START))
        for (k in cols.indices) {
            // Missing values show as 0.0, and values beyond the number of columns are not drawn.
            // For example, 3 columns with [5, -2] show 5, -2, 0.
            val v = values.getOrElse(k) { 0.0 }
            // Only negative values take NEG; zero and positive values take POS.
            vr.addView(cell(WidgetRender.inr(v), dp(92), Color.WHITE, if (v < 0) NEG else POS, true, Gravity.CENTER))
        }
        vert.addView(vr)

        scroll.addView(vert)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topMargin = dp(8)
        scroll.layoutParams = lp
        return scroll
    }

    private fun cell(text: String, w: Int, bg: Int, fg: Int, bold: Boolean, gravity: Int): TextView =
        TextView(this).apply {
            setText(text); width = w; setTextColor(fg); textSize = 14f
            if (bold) setTypeface(null, Typeface.BOLD)
            // The caller's horizontal gravity is combined with vertical centering, so padded text
            // sits mid-cell.
            this.gravity = gravity or Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(9), dp(8), dp(9))
            // Each cell draws its own 1 dp border, so neighbouring cells show two strokes where
            // they meet.
            background = GradientDrawable().apply { setColor(bg); setStroke(dp(1), LINE) }
        }

    private fun pill(text: String, active: Boolean): TextView = TextView(this).apply {
        setText(text); setTextColor(if (active) Color.WHITE else TEAL); textSize = 13f
        setTypeface(null, Typeface.BOLD); setPadding(dp(14), dp(9), dp(14), dp(9))
        // Active and idle pills swap fill and text colors: active is white text on TEAL, and idle
        // is TEAL text on PILL_OFF.
        background = GradientDrawable().apply { setColor(if (active) TEAL else PILL_OFF); cornerRadius = dp(20).toFloat() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMarginEnd(dp(8)); topMargin = dp(6) }
    }

    private fun section(t: String) = TextView(this).apply { setText(t); setTextColor(DARK); textSize = 17f; setTypeface(null, Typeface.BOLD); setPadding(0, dp(16), 0, dp(2)) }
    private fun subTitle(t: String) = TextView(this).apply { setText(t); setTextColor(TEAL); textSize = 13f; setTypeface(null, Typeface.BOLD); setPadding(0, dp(16), 0, dp(2)) }
    private fun muted(t: String) = TextView(this).apply { setText(t); setTextColor(MUTED); textSize = 13f; setPadding(0, dp(6), 0, 0) }

    // ---------------- HELPERS ----------------
    private fun matchById(id: String?): JSONObject {
        // This is a linear search on the "id" string. A null or unknown id falls through to an
        // empty object.
        if (id != null) for (i in 0 until matches.length()) { val m = matches.getJSONObject(i); if (m.optString("id") == id) return m }
        return JSONObject()
    }
    private fun labelOf(m: JSONObject): String {
        val n = m.optString("name").trim(); if (n.isNotEmpty()) return n
        // A blank or whitespace-only name falls back to the first two teams, e.g. ["X","Y"] gives
        // "X v Y". With fewer than two teams it gives "Match".
        val t = strList(m.optJSONArray("teams")); return if (t.size >= 2) "${t[0]} v ${t[1]}" else "Match"
    }
    /**
     * A null array gives an empty list. The !! is reached only when a is non-null, because
     * otherwise the loop range is empty.
     */
    private fun strList(a: JSONArray?): List<String> = mutableListOf<String>().also { for (i in 0 until (a?.length() ?: 0)) it.add(a!!.optString(i)) }
    /**
     * Entries that are not numbers become 0.0, so a table cell shows zero instead of failing.
     */
    private fun numList(a: JSONArray?): List<Double> = mutableListOf<Double>().also { for (i in 0 until (a?.length() ?: 0)) it.add(a!!.optDouble(i, 0.0)) }
    /**
     * Whole numbers drop the decimal: 25.0 gives "25", while 33.5 stays "33.5".
     */
    private fun fmtPct(p: Double) = if (p == Math.floor(p)) p.toInt().toString() else p.toString()
    /**
     * Converts density-independent pixels to physical pixels and truncates the fraction. At
     * density 2.75, dp(14) is 38.5, which becomes 38.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
