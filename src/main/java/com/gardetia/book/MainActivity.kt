/*
 * The owner panel, opened from the book page after the PIN. Views are built in code; network work
 * runs on `exec` and views are touched through runOnUiThread. Pages are body builders shown under
 * a title with the tab bar below (Home, Match, Session, Ledger, More).
 */
package com.gardetia.book

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The panel's state lives in this activity. Each tab builder reassigns the lateinit views it uses
 * (st, mBox, sSp, sBox and others), so methods such as onMatchForTrade or onSessionPicked draw
 * into whichever page last assigned them.
 */
class MainActivity : Activity() {
    /**
     * Every network call goes through this one thread, so work runs one job at a time in
     * submission order. For example, a save and the reload it triggers never overlap.
     */
    val exec: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * These colours are shared with DayReportBody. tableRow paints negative cells with NEG and
     * zero or positive cells with POS.
     */
    val NEG = 0xFFD81B60.toInt()
    val POS = 0xFF1565C0.toInt()
    val MUTED = 0xFF6B7C83.toInt()
    val INK = 0xFF2B3E47.toInt()
    val TEAL = 0xFF17424E.toInt()
    val SHEET_BORDER = 0xFF9AAAB0.toInt()

    /** the swiped-open row of the client list, closed when another opens */
    var openSwipeFg: View? = null
    /** session tab: live matches and the picked match's live sessions */
    var matches = JSONArray()
    var sessions = JSONArray()
    /** match tab: live matches */
    var mMatches = JSONArray()
    /** full-match report: every match */
    var fmMatches = JSONArray()
    /** every party, for the name suggestions */
    var parties = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An empty stored token shows the login form. Any non-empty token skips straight to the
        // role check without contacting the server.
        if (Prefs.token(this).isEmpty()) showLogin() else enterByRole()
    }

    /* ── page frame ── */
    private lateinit var body: LinearLayout

    /** shows a page: a title, the body that [build] fills, and the tab bar */
    fun page(title: String, build: (LinearLayout) -> Unit) {
        // Each call replaces the whole content view, including the tab bar, rather than swapping
        // only the body.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFEEF2F3.toInt()) }
        root.addView(label(title, 18f, TEAL, true).apply { setPadding(dp(16), dp(14), dp(16), dp(8)) })
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), dp(16)) }
        // A height of 0 with weight 1 makes the scroll view take all the space between the title
        // and the tab bar, which keeps the tabs pinned to the bottom.
        root.addView(ScrollView(this).apply { addView(body); layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f) })
        val tabs = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setBackgroundColor(TEAL) }
        for ((name, go) in listOf("Home" to SelectTabShowHome(this), "Match" to SelectTabShowMatch(this),
                "Session" to SelectTabShowSession(this), "Ledger" to SelectTabShowLedger(this), "More" to SelectTabShowMore(this))) {
            tabs.addView(TextView(this).apply {
                text = name; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt()); setTypeface(null, Typeface.BOLD)
                setPadding(0, dp(14), 0, dp(14)); layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                // Each tab object is invoked as a function when its label is tapped.
                setOnClickListener { go() }
            })
        }
        root.addView(tabs)
        setContentView(root)
        // build runs after setContentView and after body has been reassigned, so a builder always
        // fills the page that is now showing.
        build(body)
    }

    private fun showLogin() {
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(28), dp(64), dp(28), dp(40)) }
        col.addView(label("Owner panel", 22f, TEAL, true))
        val user = EditText(this).apply { hint = "Username"; setSingleLine(true) }
        val pass = EditText(this).apply {
            hint = "Password"; setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val status = label("", 13f, NEG)
        col.addView(user); col.addView(pass)
        col.addView(primaryBtn("Log in", LoginClickAction(user, pass, status, this)))
        col.addView(status)
        setContentView(ScrollView(this).apply { addView(col) })
    }

    /** after sign-in: an agent goes to the agent's book, an owner to the tabs */
    fun enterByRole() {
        // finish() removes the panel from the back stack, so an agent pressing back does not
        // return to the owner tabs.
        if (Prefs.getBool(this, "is_agent", false)) {
            startActivity(Intent(this, AgentBookActivity::class.java)); finish()
        } else showHome()
    }

    /* ── tabs ── */
    /** Home: the live book, shown by the book page as the panel's sub view */
    fun showHome() = page("Home") { b ->
        b.addView(primaryBtn("Live book") { startActivity(Intent(this, BookPageActivity::class.java).putExtra("sub_view", true)) })
    }
    /** Match: pick a live match, see its book (Calc.gtBox), book trades per team, edit or delete recent ones */
    fun showMatch() = page("Match") { b ->
        st = label("", 13f, NEG)
        // The spinner starts empty; liveMatches fills it later from the executor.
        val sp = labeledSpinner(b, "Match", emptyList(), "")
        b.addView(st)
        mBox = col(); b.addView(mBox)
        // mMatches is assigned before the listener is attached, so the list is already in place
        // whenever the listener is first called.
        liveMatches(sp) { mMatches = it; sp.onItemSelectedListener = MatchItemSelectedListener(this) }
    }
    /** Session: pick a live match and session, book bets (L, K or BD), see the net per run, edit or delete recent bets */
    fun showSession() = page("Session") { b ->
        val mSp = labeledSpinner(b, "Match", emptyList(), "")
        // These fields belong to the Session page and are replaced every time it is built.
        sSp = labeledSpinner(b, "Session", emptyList(), "")
        fParty = labeledField(b, "Party", false, "")
        fMode = labeledSpinner(b, "Mode", MODES, "L")
        fRun = labeledField(b, "Run", true, "")
        fRate = labeledField(b, "Rate", true, "")
        fAmount = labeledField(b, "Amount", true, "")
        st = label("", 13f, NEG)
        b.addView(primaryBtn("Save bet") { saveBet() }); b.addView(st)
        sectionHead(b, "Net per run")
        // The ladder gets an explicit pixel height because handlePan reads layoutParams.height as
        // its starting size, and WRAP_CONTENT or MATCH_PARENT would give a negative constant
        // there.
        val ladder = FrameLayout(this).apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(220)) }
        sBox = col(); ladder.addView(ScrollView(this).apply { addView(sBox) }); b.addView(ladder)
        // drag handle: resizes the ladder between 80 and 480 dp
        b.addView(label("═══", 14f, MUTED).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(6), 0, dp(6)); layoutParams = fw()
            // Fresh Ref holders keep the drag's start point, start height and moved flag across
            // the separate touch events of one gesture.
            setOnTouchListener(PanTouchListener(this@MainActivity, ladder, Ref.FloatRef(), Ref.FloatRef(), Ref.FloatRef(), Ref.BooleanRef(), dp(80), dp(480)))
        })
        sectionHead(b, "Recent bets")
        rBox = col(); b.addView(rBox)
        // Clearing the edit id and the picked session means a freshly built Session page can only
        // insert bets until a bet is picked for editing.
        editBetId = ""; betSession = null
        liveMatches(mSp) { matches = it; mSp.onItemSelectedListener = EntryItemSelectedListener(this) }
    }
    /** the More tab: a button for each form and report */
    fun showMore() = page("More") { b ->
        for ((name, go) in listOf<Pair<String, () -> Unit>>(
                "Clients" to { showClients() }, "New match" to { showNewMatch() }, "New session" to { showNewSession() },
                "Agents" to { showAgents() }, "Partners" to { showPartners() }, "Capital account" to { showCapital() },
                "Change password" to { showChangePassword() }, "Declare match" to { showDeclareMatch() },
                "Declare session" to { showDeclareSession() }, "Day report" to { showDayReport() },
                "Find sauda" to { showFindSauda() }, "Full match" to { showFullMatch() }, "Day client" to { showDayClient() },
                "Connect" to { showConnect() }, "Hawala" to { showHawala() }))
            b.addView(primaryBtn(name, go))
    }
    /**
     * Going back simply rebuilds the More page from scratch.
     */
    fun backToMore() = showMore()

    /* ── match tab ── */
    private lateinit var st: TextView
    private lateinit var mBox: LinearLayout
    private var tradeMatch: JSONObject? = null

    /** loads the live matches (result blank, newest first) into [sp], then [done] with them */
    private fun liveMatches(sp: Spinner, done: (JSONArray) -> Unit) = exec.execute {
        try {
            val all = Supa.getArray(this, "trading_sessions?select=*&order=trade_date.desc,created_at.desc")
            // A match is live when its result is JSON null, missing or only whitespace; for
            // example, a result of "  " still counts as live.
            val live = JSONArray(); for (i in 0 until all.length()) all.getJSONObject(i).let { if (it.isNull("result") || it.optString("result").trim().isEmpty()) live.put(it) }
            runOnUiThread {
                // Even with no live match, the spinner gets an empty adapter and done still runs
                // with the empty list.
                if (live.length() == 0) say("No live match", MUTED)
                // Labels are built in the same order as live, so spinner position i always
                // corresponds to live[i].
                sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, (0 until live.length()).map { matchLabel(live.getJSONObject(it)) })
                done(live)
            }
        } catch (e: Exception) { runOnUiThread { say("Failed: ${e.message ?: ""}") } }
    }

    /** the match's book: a GT row per team (BK and MS with bookies, DM with dummies), a trade button per team and the recent trades */
    fun onMatchForTrade(m: JSONObject) {
        // tradeMatch is set before loading so the UI-thread check below can spot results that
        // belong to a match the user has since left.
        tradeMatch = m; st.text = ""
        mBox.removeAllViews(); mBox.addView(label("Loading…", 13f, MUTED))
        exec.execute {
            try {
                // The id is URL-encoded before it goes into the PostgREST filter. Only non-deleted
                // trades are fetched, newest first.
                val trades = Supa.getArray(this, "trading_entries?select=*&session_id=eq.${enc(m.optString("id"))}&deleted=eq.false&order=created_at.desc")
                val teams = teamsOf(m)
                // Calc.gtBox receives the team list, the match's trades, every party's name and
                // config, and the partners; its gt, bk, ms and dm lists are then drawn one value
                // per team.
                val box = Calc.gtBox(teams, trades, Supa.getArray(this, "parties?select=name,config"), loadPartners())
                runOnUiThread {
                    // This is an identity check, so a load that finishes after another match was
                    // picked (even one with equal content) draws nothing.
                    if (tradeMatch !== m) return@runOnUiThread
                    mBox.removeAllViews()
                    // The GT row is always drawn; BK and MS are added only when hasBooky is set,
                    // and DM only when hasDummy is set.
                    val rows = mutableListOf("GT" to box.gt)
                    if (box.hasBooky) { rows += "BK" to box.bk; rows += "MS" to box.ms }
                    if (box.hasDummy) rows += "DM" to box.dm
                    mBox.addView(tableRow("", teams, MUTED))
                    // The raw values double as the sign array, so each team's cell turns pink when
                    // negative and blue otherwise.
                    for ((n, v) in rows) mBox.addView(tableRow(n, v.map { WidgetRender.inr(it) }, INK, v))
                    val tj = JSONArray(teams)
                    for (i in teams.indices) mBox.addView(primaryBtn("Trade ${teams[i]}") { tradeDialog(tj, i, null) })
                    sectionHead(mBox, "Recent trades")
                    if (trades.length() == 0) mBox.addView(label("No trades yet.", 13f, MUTED))
                    // At most 20 trades are listed; because of the query's order these are the
                    // newest ones.
                    for (j in 0 until minOf(trades.length(), 20)) {
                        val t = trades.getJSONObject(j)
                        val txt = "${t.optString("party_name")} · ${t.optString("team")} ${t.optString("mode")} @ ${numStr(t.optDouble("rate", 0.0))} · ${WidgetRender.inr(t.optDouble("qty", 0.0))}"
                        mBox.addView(swipeRow(recentLabel(txt), MatchRecentEditAction(this, t), MatchRecentDeleteAction(this, t.optString("id"))))
                    }
                }
            } catch (e: Exception) { runOnUiThread { mBox.removeAllViews(); say("Failed: ${e.message ?: ""}") } }
        }
    }

    /** the trade dialog for teams[idx]: party, qty and rate of an L (lagai) side and of a K (khai) side; the L or K button saves that side */
    private fun tradeDialog(teams: JSONArray, idx: Int, edit: JSONObject?) {
        val f = col().apply { setPadding(dp(20), dp(4), dp(20), 0) }
        val v = ArrayList<EditText>()
        // Six fields are built in a fixed order: L party, qty, rate, then K party, qty, rate.
        // TradeDialogClick receives them as v[0] through v[5] in that order.
        for (side in listOf("L", "K")) {
            sectionHead(f, if (side == "L") "L — lagai" else "K — khai")
            // When editing, only the side matching the trade's mode is prefilled; the other side
            // stays blank.
            val mine = edit?.optString("mode") == side
            v += labeledField(f, "Party", false, if (mine) edit!!.optString("party_name") else "")
            v += labeledField(f, "Qty", true, if (mine) numStr(edit!!.optDouble("qty", 0.0)) else "")
            v += labeledField(f, "Rate", true, if (mine) numStr(edit!!.optDouble("rate", 0.0)) else "")
        }
        val click = TradeDialogClick(v[0], this, teams, idx, v[1], v[2], v[3], v[4], v[5], mBox)
        // A new trade leaves the id blank, which makes storeTrade insert; an edit carries the row
        // id, which makes it update.
        editTradeId = edit?.optString("id") ?: ""
        AlertDialog.Builder(this).setTitle((if (edit == null) "Trade · " else "Modify trade · ") + teams.optString(idx))
            .setView(ScrollView(this).apply { addView(f) })
            .setPositiveButton("L", click).setNegativeButton("K", click).setNeutralButton("Cancel", null).show()
    }
    private var editTradeId = ""

    /** saves the side whose button was pressed (positive: L, negative: K) as a trade on teams[teamIdx] */
    fun confirmTrade(lParty: EditText, teams: JSONArray, teamIdx: Int, lQty: EditText, lRate: EditText, kParty: EditText, kQty: EditText, kRate: EditText,
                     host: LinearLayout, dialog: DialogInterface?, which: Int) {
        // The positive button saves the L side and the negative button the K side. Any other
        // button value returns without saving.
        val l = which == DialogInterface.BUTTON_POSITIVE
        if (!l && which != DialogInterface.BUTTON_NEGATIVE) return
        val party = (if (l) lParty else kParty).text.toString().trim()
        val qty = numOf(if (l) lQty else kQty); val rate = numOf(if (l) lRate else kRate)
        // A blank or non-numeric qty or rate reads as 0 through numOf and is rejected. Negative
        // numbers pass, because the fields accept signed input.
        if (party.isEmpty() || qty == 0.0 || rate == 0.0) { say("Enter party, amount and rate"); return }
        say("Saving…", MUTED)
        // The book is cleared before saving; storeTrade redraws it on both success and failure.
        host.removeAllViews()
        exec.execute(SaveTradeRunnable(this, party, qty, rate, teams.optString(teamIdx), if (l) "L" else "K", editTradeId))
    }

    /** the trade dialog filled with [t]'s side; saving updates the row */
    fun startEditTrade(t: JSONObject) {
        // With no match picked this returns quietly. The team list comes from the current match,
        // not from the trade row.
        val teams = JSONArray(teamsOf(tradeMatch ?: return))
        // If the trade's team is not among the match's teams, indexOfFirst gives -1, which maxOf
        // turns into 0, so the dialog opens on the first team.
        tradeDialog(teams, maxOf(0, (0 until teams.length()).indexOfFirst { teams.optString(it) == t.optString("team") }), t)
    }

    /**
     * After deletion the book reloads only if a match is still picked.
     */
    fun deleteTrade(id: String) = markDeleted("trading_entries", id) { tradeMatch?.let { onMatchForTrade(it) } }

    /** on exec: stores the trade (a new row, or an update of [editId]), then redraws the match */
    fun storeTrade(party: String, qty: Double, rate: Double, team: String, mode: String, editId: String) {
        // If the match was cleared meanwhile, nothing is saved and no message is shown.
        val m = tradeMatch ?: return
        val row = JSONObject().put("party_name", party).put("team", team).put("mode", mode).put("qty", qty).put("rate", rate)
        try {
            // put changes row in place, so only an insert carries session_id; an update leaves the
            // row's session untouched.
            if (editId.isEmpty()) Supa.insert(this, "trading_entries", row.put("session_id", m.optString("id")))
            else Supa.update(this, "trading_entries?id=eq.${enc(editId)}", row)
            // Both paths redraw the book, because confirmTrade had emptied it before saving.
            runOnUiThread { toast("Trade saved ✓"); onMatchForTrade(m) }
        } catch (e: Exception) { runOnUiThread { onMatchForTrade(m); say("Failed: ${e.message ?: ""}") } }
    }

    /* ── session tab ── */
    private val MODES = listOf("L", "K", "BD")
    private lateinit var sSp: Spinner
    private lateinit var sBox: LinearLayout
    private lateinit var rBox: LinearLayout
    private lateinit var fParty: EditText
    private lateinit var fMode: Spinner
    private lateinit var fRun: EditText
    private lateinit var fRate: EditText
    private lateinit var fAmount: EditText
    private var betSession: JSONObject? = null
    private var editBetId = ""

    /** loads the match's live sessions into the session spinner */
    fun onMatchPicked(m: JSONObject) {
        // Everything tied to the previous match is reset first, so the ladder and recent list stay
        // blank until a session is picked.
        sessions = JSONArray(); sSp.adapter = null; betSession = null; sBox.removeAllViews(); rBox.removeAllViews()
        exec.execute {
            try {
                val all = Supa.getArray(this, "match_sessions?select=*&match_id=eq.${enc(m.optString("id"))}&order=created_at.desc")
                val live = JSONArray(); for (i in 0 until all.length()) all.getJSONObject(i).let { if (it.isNull("result") || it.optString("result").trim().isEmpty()) live.put(it) }
                runOnUiThread {
                    // An empty message with MUTED clears any earlier status text when live
                    // sessions exist.
                    sessions = live; say(if (live.length() == 0) "No live session" else "", MUTED)
                    // Sessions without a name are listed as "Session", so several of them can look
                    // alike.
                    sSp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, (0 until live.length()).map { live.getJSONObject(it).optString("name").ifEmpty { "Session" } })
                    sSp.onItemSelectedListener = SessionItemSelectedListener(this)
                }
            } catch (e: Exception) { runOnUiThread { say("Failed: ${e.message ?: ""}") } }
        }
    }

    /** the session's net per run (Settle.sessionNP, 11 runs from 5 below the newest bet's run) and its recent bets */
    fun onSessionPicked(s: JSONObject) {
        // Picking a different session drops a pending edit. Reloading the same session object, as
        // storeBet and deleteSauda do, keeps it.
        if (betSession !== s) editBetId = ""
        betSession = s
        sBox.removeAllViews(); sBox.addView(label("Loading…", 13f, MUTED)); rBox.removeAllViews()
        exec.execute {
            try {
                val bets = Supa.getArray(this, "session_bets?select=*&session_id=eq.${enc(s.optString("id"))}&deleted=eq.false&order=created_at.desc")
                val cfg = loadCfgByName(); val partners = loadPartners(); val ck = s.optString("commission_type").lowercase()
                // The newest bet's run is read; with no bets, or a bet missing the run, the value
                // is -1.
                val last = if (bets.length() > 0) bets.getJSONObject(0).optInt("run", -1) else -1
                // For example, a last run of 12 gives start 7 and runs 7 to 17; a last run of 3
                // gives 0 to 10; with no bets the runs are 1 to 11.
                val start = if (last >= 0) maxOf(0, last - 5) else 1
                // Settle.sessionNP is called on the executor once for each of the 11 runs, with
                // the commission type lowercased.
                val np = (start until start + 11).map { it to Settle.sessionNP(bets, it, cfg, ck, partners) }
                runOnUiThread {
                    // The results are dropped if another session was picked while they loaded.
                    if (betSession !== s) return@runOnUiThread
                    sBox.removeAllViews(); rBox.removeAllViews()
                    sBox.addView(tableRow("Run", listOf("NP"), MUTED))
                    for ((r, v) in np) sBox.addView(tableRow("$r", listOf(WidgetRender.inr(v)), INK, doubleArrayOf(v)))
                    if (bets.length() == 0) rBox.addView(label("No bets yet.", 13f, MUTED))
                    for (j in 0 until minOf(bets.length(), 20)) {
                        val bt = bets.getJSONObject(j); val mode = bt.optString("mode")
                        // BD bets show run/rate as whole numbers; the other modes show the run and
                        // the rate through numStr.
                        val d = if (mode == "BD") "BD ${bt.optInt("run")}/${bt.optInt("rate")}" else "$mode ${bt.optInt("run")} @ ${numStr(bt.optDouble("rate", 0.0))}"
                        rBox.addView(swipeRow(recentLabel("${bt.optString("party_name")} · $d · ${WidgetRender.inr(bt.optDouble("amount", 0.0))}"),
                            RecentEditAction(this, bt), RecentDeleteAction(this, bt.optString("id"))))
                    }
                }
            } catch (e: Exception) { runOnUiThread { sBox.removeAllViews(); say("Failed: ${e.message ?: ""}") } }
        }
    }

    /** checks the form and stores the bet on exec */
    private fun saveBet() {
        // Run is not checked: a blank run reads as 0, and toInt cuts decimals, so 12.7 becomes run
        // 12.
        if (betSession == null) { say("Pick a session"); return }
        val party = fParty.text.toString().trim()
        if (party.isEmpty() || numOf(fAmount) == 0.0 || numOf(fRate) == 0.0) { say("Enter party, amount and rate"); return }
        say("Saving…", MUTED)
        // All form values are read here on the UI thread, so the executor never touches the views.
        exec.execute(SaveBetRunnable(this, party, numOf(fAmount), numOf(fRate), numOf(fRun).toInt(), fMode.selectedItem.toString(), editBetId))
    }

    /** fills the form with [bet]; the next save updates it */
    fun startEditBet(bet: JSONObject) {
        editBetId = bet.optString("id")
        // An unknown mode falls back to index 0, which is "L".
        fParty.setText(bet.optString("party_name")); fMode.setSelection(maxOf(0, MODES.indexOf(bet.optString("mode"))))
        fRun.setText(bet.optInt("run").toString()); fRate.setText(numStr(bet.optDouble("rate", 0.0))); fAmount.setText(numStr(bet.optDouble("amount", 0.0)))
        say("Modifying the bet of ${bet.optString("party_name")}", MUTED)
    }

    fun deleteSauda(id: String) {
        // Deleting the bet being edited clears the edit id, so the next save inserts instead of
        // updating a deleted row.
        if (id == editBetId) editBetId = ""
        markDeleted("session_bets", id) { betSession?.let { onSessionPicked(it) } }
    }

    /** on exec: stores the bet (a new row, or an update of [editId]) in the picked session, then redraws it */
    fun storeBet(party: String, amount: Double, rate: Double, run: Int, mode: String, editId: String) {
        val s = betSession ?: return
        val row = JSONObject().put("party_name", party).put("mode", mode).put("run", run).put("rate", rate).put("amount", amount)
        try {
            // An insert adds session_id; an update changes only party, mode, run, rate and amount.
            if (editId.isEmpty()) Supa.insert(this, "session_bets", row.put("session_id", s.optString("id")))
            else Supa.update(this, "session_bets?id=eq.${enc(editId)}", row)
            runOnUiThread {
                // The form is cleared only after a successful save; on failure the typed values
                // stay so the user can retry.
                editBetId = ""; st.text = ""; toast("Bet saved ✓")
                for (f in listOf(fParty, fRun, fRate, fAmount)) f.setText("")
                onSessionPicked(s)
            }
        } catch (e: Exception) { runOnUiThread { say("Failed: ${e.message ?: ""}") } }
    }

    /** the ladder's drag handle: a vertical drag resizes [panel] between [minHeight] and [maxHeight] */
    fun handlePan(panel: FrameLayout, startX: Ref.FloatRef, startY: Ref.FloatRef, startHeight: Ref.FloatRef, moved: Ref.BooleanRef,
                  minHeight: Int, maxHeight: Int, view: View?, event: MotionEvent?): Boolean {
        // A null event is reported as not handled.
        val e = event ?: return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // requestDisallowInterceptTouchEvent is passed up through the ancestors, so the
                // enclosing ScrollView does not take over the drag.
                startX.element = e.rawX; startY.element = e.rawY; startHeight.element = panel.layoutParams.height.toFloat(); moved.element = false
                view?.parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = e.rawY - startY.element
                // A drag starts only once vertical travel passes 4 dp and exceeds horizontal
                // travel; for example, 10 dp down with 3 dp sideways starts it.
                if (!moved.element && Math.abs(dy) > dp(4) && Math.abs(dy) > Math.abs(e.rawX - startX.element)) moved.element = true
                // The height is the start height plus the travel, clamped; for example, a 220 dp
                // panel dragged 300 dp down stops at 480 dp.
                if (moved.element) panel.layoutParams = panel.layoutParams.apply { height = (startHeight.element + dy).toInt().coerceIn(minHeight, maxHeight) }
            }
        }
        // The handle always consumes the event, so it keeps getting the MOVE events that follow
        // the DOWN.
        return true
    }

    /** marks the row deleted (readers skip it), then [reload]s */
    private fun markDeleted(table: String, id: String, reload: () -> Unit) = exec.execute {
        try {
            // The row is not removed from the table; it is flagged deleted=true, and the trade and
            // bet queries filter on deleted=eq.false.
            Supa.update(this, "$table?id=eq.${enc(id)}", JSONObject().put("deleted", true))
            // A toast is used here rather than say, and reload then redraws the list from the
            // server.
            runOnUiThread { toast("Deleted ✓"); reload() }
        } catch (e: Exception) { runOnUiThread { toast("Failed: ${e.message ?: ""}") } }
    }

    /* ── UI helpers ── */
    fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    fun fw(): LinearLayout.LayoutParams = FullWidthLayoutParams()()
    fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
    /**
     * Uses the device's default time zone; Locale.US keeps the digits ASCII for the entry_date
     * filter in DayReportBody.
     */
    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    fun label(text: String, size: Float, color: Int, bold: Boolean = false): TextView = TextView(this).apply {
        this.text = text; textSize = size; setTextColor(color); if (bold) setTypeface(null, Typeface.BOLD)
    }

    fun sectionHead(body: LinearLayout, text: String) {
        body.addView(label(text, 14f, TEAL, true).apply { setPadding(0, dp(18), 0, dp(4)) })
    }

    fun labeledField(body: LinearLayout, label: String, numeric: Boolean, value: String): EditText {
        body.addView(label(label, 12f, MUTED).apply { setPadding(0, dp(8), 0, 0) })
        val e = EditText(this).apply {
            setSingleLine(true); setText(value); layoutParams = fw()
            // The keyboard allows signed decimals, so negative values can be typed.
            if (numeric) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        body.addView(e)
        return e
    }

    fun labeledSpinner(body: LinearLayout, label: String, options: List<String>, selected: String): Spinner {
        body.addView(label(label, 12f, MUTED).apply { setPadding(0, dp(8), 0, 0) })
        val sp = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, options)
            // A selected value not found among the options selects the first one.
            setSelection(maxOf(0, options.indexOf(selected)))
        }
        body.addView(sp)
        return sp
    }

    fun primaryBtn(text: String, action: () -> Unit): Button = Button(this).apply {
        this.text = text; setTextColor(0xFFFFFFFF.toInt()); setBackgroundColor(0xFF1D4E5B.toInt())
        setTypeface(null, Typeface.BOLD); layoutParams = fw().apply { topMargin = dp(12) }
        setOnClickListener { action() }
    }

    /** whole numbers without decimals, others with up to 2 */
    fun numStr(v: Double): String =
        if (v == Math.floor(v) && !v.isInfinite()) v.toLong().toString()
        else String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')

    /** the field's number, 0 when blank or not a number */
    fun numOf(e: EditText): Double = e.text.toString().trim().toDoubleOrNull() ?: 0.0

    /** a config value for a form field: "" when absent */
    fun cfgStr(o: JSONObject?, key: String): String {
        // A JSON null counts as absent and gives "".
        if (o == null || !o.has(key) || o.isNull(key)) return ""
        val v = o.opt(key)
        // Numbers go through numStr, so 2.0 shows as "2" and 1.5 as "1.5"; other values use their
        // string form.
        return if (v is Number) numStr(v.toDouble()) else v.toString()
    }

    /**
     * say writes to st, which only the Match and Session builders assign.
     */
    private fun say(m: String, color: Int = NEG) { st.setTextColor(color); st.text = m }
    private fun col() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun recentLabel(t: String) = label(t, 13f, INK).apply { setPadding(dp(4), dp(9), dp(4), dp(9)) }

    /** a table row: [head] then one cell per value, coloured by sign when [signs] are given */
    private fun tableRow(head: String, cells: List<String>, color: Int, signs: DoubleArray? = null) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        (listOf(head) + cells).forEachIndexed { i, c ->
            addView(label(c, 14f, if (i == 0 || signs == null) color else if (signs[i - 1] < 0) NEG else POS, true).apply {
                // The head cell gets weight 0.6 and each value cell weight 1, so the value columns
                // share the remaining width equally.
                gravity = Gravity.CENTER; setPadding(0, dp(6), 0, dp(6)); layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, if (i == 0) 0.6f else 1f)
            })
        }
    }


    fun matchLabel(m: JSONObject): String {
        val nm = m.optString("name").trim()
        // A blank name falls back to "team1 v team2", and a non-blank type is added in
        // parentheses, as in "A v B (T20)".
        val base = if (nm.isNotEmpty()) nm else m.optString("team1").trim() + " v " + m.optString("team2").trim()
        val type = m.optString("type").trim()
        return if (type.isNotEmpty()) "$base ($type)" else base
    }
}

/** URL-encoded text for a PostgREST filter value */
internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

/** the match's teams: its teams array when it names any, else team1 and team2 ("1"/"2" when blank), as the book page reads them */
internal fun teamsOf(m: JSONObject): List<String> {
    val arr = m.optJSONArray("teams")
    // Blank entries are dropped, so teams ["A", " ", "B"] gives [A, B].
    val out = if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotEmpty() }
    // If no team names remain, team1 and team2 are used instead, with "1" or "2" for a blank one;
    // a match with no teams array and an empty team2 gives [team1, "2"].
    return out.ifEmpty { listOf(m.optString("team1").trim().ifEmpty { "1" }, m.optString("team2").trim().ifEmpty { "2" }) }
}
