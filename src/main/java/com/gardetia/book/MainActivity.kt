/*
 * The owner panel, opened from the book page after the PIN. Views are built in code; network work
 * runs on `exec` and views are touched through runOnUiThread. Pages are body builders shown under
 * a title with the tab bar below (Home, Match, Session, Ledger, More).
 */
package com.gardetia.book

import android.app.Activity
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    val exec: ExecutorService = Executors.newSingleThreadExecutor()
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
        if (Prefs.token(this).isEmpty()) showLogin() else enterByRole()
    }

    /* ── page frame ── */
    private lateinit var body: LinearLayout

    /** shows a page: a title, the body that [build] fills, and the tab bar */
    fun page(title: String, build: (LinearLayout) -> Unit) {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFEEF2F3.toInt()) }
        root.addView(label(title, 18f, TEAL, true).apply { setPadding(dp(16), dp(14), dp(16), dp(8)) })
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), dp(16)) }
        root.addView(ScrollView(this).apply { addView(body); layoutParams = LinearLayout.LayoutParams(-1, 0, 1f) })
        val tabs = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setBackgroundColor(TEAL) }
        for ((name, go) in listOf("Home" to SelectTabShowHome(this), "Match" to SelectTabShowMatch(this),
                "Session" to SelectTabShowSession(this), "Ledger" to SelectTabShowLedger(this), "More" to SelectTabShowMore(this))) {
            tabs.addView(TextView(this).apply {
                text = name; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt()); setTypeface(null, Typeface.BOLD)
                setPadding(0, dp(14), 0, dp(14)); layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                setOnClickListener { go() }
            })
        }
        root.addView(tabs)
        setContentView(root)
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
        if (Prefs.getBool(this, "is_agent", false)) {
            startActivity(Intent(this, AgentBookActivity::class.java)); finish()
        } else showHome()
    }

    /* ── tabs ── */
    /** Home: the live book, shown by the book page as the panel's sub view */
    fun showHome() = page("Home") { b ->
        b.addView(primaryBtn("Live book") { startActivity(Intent(this, BookPageActivity::class.java).putExtra("sub_view", true)) })
    }
    fun showMatch() { TODO("owner panel: Match tab") }
    fun showSession() { TODO("owner panel: Session tab") }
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
    fun backToMore() = showMore()

    /* ── match tab ── */
    fun onMatchForTrade(m: JSONObject) { TODO("owner panel: Match tab") }
    fun confirmTrade(party: EditText, teams: JSONArray, teamIdx: Int, qty: EditText, rate: EditText, f4: EditText, f5: EditText, f6: EditText,
                     host: LinearLayout, dialog: DialogInterface?, which: Int) { TODO("owner panel: Match tab") }
    fun startEditTrade(t: JSONObject) { TODO("owner panel: Match tab") }
    fun deleteTrade(id: String) { TODO("owner panel: Match tab") }
    fun runPosted(text: String, amount: Double, rate: Double, label: String, note: String, extra: String) { TODO("owner panel: Match tab") }

    /* ── session tab ── */
    fun onMatchPicked(m: JSONObject) { TODO("owner panel: Session tab") }
    fun onSessionPicked(s: JSONObject) { TODO("owner panel: Session tab") }
    fun startEditSession(bet: JSONObject) { TODO("owner panel: Session tab") }
    fun deleteSauda(id: String) { TODO("owner panel: Session tab") }
    fun runDeclared(text: String, amount: Double, rate: Double, count: Int, label: String, note: String) { TODO("owner panel: Session tab") }
    fun handlePan(layout: FrameLayout, startX: Ref.FloatRef, startY: Ref.FloatRef, startHeight: Ref.FloatRef, moved: Ref.BooleanRef,
                  minHeight: Int, maxHeight: Int, view: View?, event: MotionEvent?): Boolean { TODO("owner panel: Session tab") }

    /* ── UI helpers ── */
    fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    fun fw(): LinearLayout.LayoutParams = FullWidthLayoutParams()()
    fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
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
            if (numeric) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        body.addView(e)
        return e
    }

    fun labeledSpinner(body: LinearLayout, label: String, options: List<String>, selected: String): Spinner {
        body.addView(label(label, 12f, MUTED).apply { setPadding(0, dp(8), 0, 0) })
        val sp = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, options)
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
        if (o == null || !o.has(key) || o.isNull(key)) return ""
        val v = o.opt(key)
        return if (v is Number) numStr(v.toDouble()) else v.toString()
    }

    fun matchLabel(m: JSONObject): String {
        val nm = m.optString("name").trim()
        val base = if (nm.isNotEmpty()) nm else m.optString("team1").trim() + " v " + m.optString("team2").trim()
        val type = m.optString("type").trim()
        return if (type.isNotEmpty()) "$base ($type)" else base
    }
}
