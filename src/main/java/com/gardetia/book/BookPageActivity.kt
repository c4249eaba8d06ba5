/*
 * Shows a signed-in book screen that routes to a sign-in form, an agent book or the book layout in
 * onCreate and onResume, then refreshes it every 5 s while the page is resumed. load() runs all
 * network and calculation work on one background executor, covering the odds and score, the GT
 * figures of the selected live match and an 11-run session ladder, then makes a single UI post
 * that calls the paint methods in a fixed order. Selections (odds_event, sel_match, sel_session,
 * layfrom) live in Prefs and are read fresh on every load, so taps and dialogs only write a pref
 * and call load(). The booked flag is the shared switch: setupBook sets it, and sign-in, logout
 * and kick clear it, which stops the refresh chain.
 */
package com.gardetia.book

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Owner book page: sign-in, live odds + two session markets, the match book (GT) and the
 *  session ladder, auto-refreshed every 5 s. A double-tap opens the PIN-gated owner panel. */
class BookPageActivity : Activity() {
    /**
     * One thread means loads, logins and PIN checks run strictly in submission order, so two
     * refreshes never interleave their reads and writes of prevLadLast or the layfrom pref.
     */
    private val exec = Executors.newSingleThreadExecutor()
    /**
     * Created only in the non-sub-view branch of setupBook, so dispatchTouchEvent must check
     * isInitialized before feeding it events.
     */
    private lateinit var gd: GestureDetector
    /**
     * POS colours non-negative amounts and NEG negative ones in the GT and ladder cells; NEG also
     * colours sign-in error text.
     */
    private val POS = 0xFF1565C0.toInt()
    private val NEG = 0xFFD81B60.toInt()
    private val TEAL = 0xFF17424E.toInt()
    private val INK = 0xFF2B3E47.toInt()
    /**
     * Starts at -1 so the first ladder load only records the newest run and never clears a manual
     * lay-from start.
     */
    private var prevLadLast = -1                    // last-seen ladder last run
    private var subView = false                       // opened as a sub-page (intent extra "sub_view")
    // true once the book UI is shown — gates the 5s auto-refresh
    private var booked = false
    /**
     * Bound to the main looper, so autoRefresh calls load() on the UI thread, where load() writes
     * bp_brand directly before handing off to exec.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val autoRefresh = object : Runnable {
        // Reposts itself only while booked is true, so clearing booked ends the chain at its next
        // tick even without removeCallbacks; for example, after a logout the pending run does
        // nothing and does not repost.
        override fun run() { if (booked) { load(); uiHandler.postDelayed(this, 5000L) } }
    }

    /**
     * The order matters: the update check runs first, then a missing token sends the user to
     * sign-in, then an agent login is redirected, and only an owner, or any sub view, reaches
     * setupBook.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // check for an app update first (not in the sub view)
        subView = intent?.getBooleanExtra("sub_view", false) == true
        // Any exception from the update check is swallowed so the book still opens.
        if (!subView) try { Updater.check(this) } catch (e: Exception) {}
        // setupBook is skipped here, so booked stays false and onResume will not start the refresh
        // chain.
        if (Prefs.token(this).isEmpty()) { showLogin(); return }
        // an agent login goes to the agent's own book; `subView` overrides this
        if (!subView && Prefs.getBool(this, "is_agent", false)) { goAgentBook(); return }
        setupBook()
    }

    /** switch to the agent's own book and close this page */
    private fun goAgentBook() {
        // finish() removes this page, so pressing back from the agent book does not return here.
        startActivity(Intent(this, AgentBookActivity::class.java))
        finish()
    }

    /* ── Book UI ── */
    private fun setupBook() {
        // Set before load() so that load's session-active check and the autoRefresh runnable both
        // treat the book as shown.
        booked = true
        setContentView(R.layout.activity_book_page)
        findViewById<TextView>(R.id.bp_mic).setOnClickListener { startActivity(Intent(this, MicActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        // load() picks the odds match whose eventId equals the odds_event pref and falls back to
        // the first fetched match.
        findViewById<View>(R.id.bp_event).setOnClickListener { startActivity(Intent(this, OddsPickerActivity::class.java)) }
        val logout = findViewById<TextView>(R.id.bp_logout)
        // A sub view gets no gesture detector, so a double-tap there never opens the owner panel.
        if (subView) {
            // sub-page: a hint, tapping the brand goes back, no logout
            findViewById<TextView>(R.id.bp_hint).text = "‹ Press back to return to the owner panel"
            findViewById<TextView>(R.id.bp_brand).setOnClickListener { finish() }
            logout.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.bp_hint).visibility = View.GONE
            logout.visibility = View.VISIBLE
            logout.setOnClickListener { doLogout() }
            // double-tap anywhere → PIN-gated owner panel (not for agent logins)
            gd = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    // is_agent is read again at tap time, so a later agent login cannot reach the
                    // PIN dialog from this page.
                    if (!Prefs.getBool(this@BookPageActivity, "is_agent", false)) promptUnlock()
                    return true
                }
            })
        }
        // First load on setup; the timed chain is started separately by onResume or by the sign-in
        // success path.
        load()
    }
    // dispatchTouchEvent (not onTouchEvent): child views consume taps, so the detector is
    // fed every raw event here without consuming it; super() still delivers it normally.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean { if (::gd.isInitialized) gd.onTouchEvent(ev); return super.dispatchTouchEvent(ev) }

    override fun onResume() {
        super.onResume()
        // A token cleared while the page was away, for example by a logout elsewhere in the app,
        // swaps the book for the sign-in form; if the form is already showing, nothing changes.
        if (Prefs.token(this).isEmpty()) { if (booked) { booked = false; showLogin() }; return }
        // an agent login never shows this page as its own book — see onCreate()
        if (!subView && Prefs.getBool(this, "is_agent", false)) { goAgentBook(); return }
        if (!booked) setupBook()
        // Removing before posting keeps exactly one 5 s chain alive; without it every resume would
        // add another chain and multiply the loads.
        uiHandler.removeCallbacks(autoRefresh); uiHandler.post(autoRefresh)
    }
    /**
     * Stops refreshing while the page is not in the foreground.
     */
    override fun onPause() { super.onPause(); uiHandler.removeCallbacks(autoRefresh) }
    /** Lets the load thread end once its queued work is done, so it does not keep this page alive. */
    override fun onDestroy() { super.onDestroy(); exec.shutdown() }

    /** sign-in page (agent + owner): after a good login, opens the agent book or this book. */
    private fun showLogin() {
        // Clearing booked makes any queued autoRefresh tick stop reposting, since the book views
        // no longer exist.
        booked = false
        val scroll = ScrollView(this)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dp(28), dp(64), dp(28), dp(40)); setBackgroundColor(0xFFEEF2F3.toInt())
        }
        col.addView(TextView(this).apply {
            // The business-name pref, with the fixed fallback text when the pref is empty.
            text = Prefs.get(this@BookPageActivity, "biz_name", "").ifEmpty { "Acme Ledger" }
            setTextColor(TEAL); textSize = 24f; setTypeface(null, Typeface.BOLD)
        })
        col.addView(TextView(this).apply {
            text = "Sign in to your book"; setTextColor(0xFF6B7C83.toInt()); textSize = 14f
            setPadding(0, dp(6), 0, dp(26))
        })
        // Local builder for the two inputs.
        fun field(hint: String) = EditText(this).apply {
            this.hint = hint; setSingleLine(true); textSize = 16f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        val user = field("Username")
        val pass = field("Password").apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            transformationMethod = PasswordTransformationMethod.getInstance()
            (layoutParams as LinearLayout.LayoutParams).topMargin = dp(12)
        }
        val status = TextView(this).apply { setTextColor(NEG); textSize = 13f; setPadding(0, dp(12), 0, 0) }
        col.addView(user); col.addView(pass)
        col.addView(Button(this).apply {
            text = "Log in"; setTextColor(0xFFFFFFFF.toInt()); setBackgroundColor(0xFF1D4E5B.toInt())
            setTypeface(null, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) }
            setOnClickListener {
                // The username is trimmed but the password is used exactly as typed.
                val u = user.text.toString().trim(); val p = pass.text.toString()
                if (u.isEmpty() || p.isEmpty()) { status.setTextColor(NEG); status.text = "Enter username and password"; return@setOnClickListener }
                status.setTextColor(0xFF6B7C83.toInt()); status.text = "Signing in…"
                // Supa.login runs off the UI thread; success means it returned without throwing,
                // and any exception shows its message under the button.
                exec.execute { try {
                    Supa.login(this@BookPageActivity, u, p)
                    // The target is chosen from the is_agent pref as read after the login call.
                    // The explicit autoRefresh post is needed because onResume does not run again
                    // after an in-page sign-in.
                    runOnUiThread { if (Prefs.getBool(this@BookPageActivity, "is_agent", false)) goAgentBook() else { setupBook(); uiHandler.post(autoRefresh) } }
                } catch (e: Exception) { runOnUiThread { status.setTextColor(NEG); status.text = "Login failed: ${e.message ?: ""}" } } }
            }
        })
        col.addView(status)
        scroll.addView(col); setContentView(scroll)
    }
    /**
     * Short toast helper used by the PIN and kick flows.
     */
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    /* ── owner panel: double-tap → PIN-gated Admin ──
       No PIN yet → create one. A forgotten PIN is reset after verifying the account
       password (Supa.login). */
    private fun pinInput(h: String = "PIN"): EditText = EditText(this).apply {
        // Number input with the password variation, so the digits are masked.
        inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        hint = h; setSingleLine(true); textSize = 18f
    }
    private fun promptUnlock() {
        // An empty admin_pin pref means no PIN exists yet; resetPinWithPassword empties it on
        // purpose to route here.
        if (Prefs.get(this, "admin_pin", "").isEmpty()) createPin() else enterPin()
    }
    private fun createPin() {   // set a new PIN (at least 4 characters), then open the panel
        val np = pinInput("New PIN (min 4 digits)")
        android.app.AlertDialog.Builder(this).setTitle("Set owner PIN")
            .setMessage("Create a PIN to open the owner panel. Only you should know it.")
            .setView(np).setNegativeButton("Cancel", null)
            .setPositiveButton("Set PIN") { _, _ ->
                val v = np.text.toString().trim()
                // The length check counts characters after trimming, so "12 34" becomes "12 34"
                // minus outer spaces and still passes with 5 characters.
                if (v.length < 4) { toast("PIN must be at least 4 digits"); return@setPositiveButton }
                // The PIN is saved before the panel opens, so the next double-tap goes through
                // enterPin.
                Prefs.set(this, "admin_pin", v); openAdmin()
            }.show()
    }
    private fun enterPin() {    // PIN already set → just ask for it (no password needed)
        // The typed value is trimmed and compared against the saved admin_pin; the Forgot? button
        // leads to the password check instead.
        val pi = pinInput()
        android.app.AlertDialog.Builder(this).setTitle("Owner PIN").setView(pi)
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Forgot?") { _, _ -> resetPinWithPassword() }
            .setPositiveButton("Open") { _, _ ->
                if (pi.text.toString().trim() == Prefs.get(this, "admin_pin", "")) openAdmin()
                else toast("Wrong PIN")
            }.show()
    }
    /** forgot PIN: verify the account password via Supa.login with the saved user name,
     *  then clear the PIN and set a fresh one. */
    private fun resetPinWithPassword() {
        // Plain text input masked as a password, for the account password.
        val pw = EditText(this).apply { inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD; hint = "Account password"; setSingleLine(true) }
        android.app.AlertDialog.Builder(this).setTitle("Reset owner PIN")
            .setMessage("Enter the account password to set a new PIN (owner only).")
            .setView(pw).setNegativeButton("Cancel", null)
            .setPositiveButton("Verify") { _, _ ->
                val pass = pw.text.toString()
                // The check reuses the saved "user" pref as the username. A login that does not
                // throw counts as verified; any exception shows only "Wrong password".
                exec.execute { try {
                    Supa.login(this, Prefs.get(this, "user", ""), pass)
                    // The old PIN is cleared before createPin opens, so cancelling that dialog
                    // leaves no PIN and the next double-tap starts creation again.
                    runOnUiThread { Prefs.set(this, "admin_pin", ""); toast("Verified — set a new PIN"); createPin() }
                } catch (e: Exception) { runOnUiThread { toast("Wrong password") } } }
            }.show()
    }
    /** open the admin panel on this phone */
    private fun openAdmin() = startActivity(Intent(this, MainActivity::class.java))
    /** another device took this login over → leave the account, back to the sign-in screen */
    private fun onKicked() { Supa.logout(this); booked = false; uiHandler.removeCallbacks(autoRefresh); toast("Signed in on another device"); showLogin() }

    /* ── helpers ── */
    /** manual start run of the session ladder. "0"/blank = auto (last run −5). The manual
     *  start is cleared again when the last run advances (see load()). */
    private fun promptLayFrom() {
        // The field is pre-filled only when a manual start (a value above 0) is already stored.
        val et = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER; hint = "Start run (blank = auto)"
            // A stored value of 0 leaves the field blank, which stands for auto.
            val cur = Prefs.getInt(this@BookPageActivity, "layfrom", 0); if (cur > 0) setText(cur.toString())
        }
        android.app.AlertDialog.Builder(this)
            .setTitle("Lay from — session ladder start run").setView(et)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Set") { _, _ -> Prefs.set(this, "layfrom", maxOf(0, et.text.toString().trim().toIntOrNull() ?: 0).toString()); load() }
            .show()
    }

    /** confirm + log out → back to login */
    private fun doLogout() {
        // Logout asks for confirmation first; on confirm it runs the same teardown as a kick but
        // without the toast.
        android.app.AlertDialog.Builder(this).setTitle("Log out?")
            .setMessage("You'll need to sign in again to see your book.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Log out") { _, _ -> Supa.logout(this); booked = false; uiHandler.removeCallbacks(autoRefresh); showLogin() }
            .show()
    }

    private fun density(): Float = resources.displayMetrics.density
    /**
     * Truncates toward zero; at density 2.75, dp(28) = (28 × 2.75).toInt() = 77 px.
     */
    private fun dp(v: Int): Int = (v * density()).toInt()
    /** rupee amount formatting, delegated to WidgetRender */
    private fun inr(v: Double): String = WidgetRender.inr(v)

    /* ── main load (execute thread → ONE UI post) ── */
    private fun load() {
        // brand = the business name from prefs, "Owner" if unset
        findViewById<TextView>(R.id.bp_brand).text = Prefs.get(this, "biz_name", "").ifEmpty { "Owner" }
        // Everything below runs on exec. Each section catches its own exceptions, so a failure
        // leaves that section's default values and the others still paint.
        exec.execute {
            // own book only (not the sub view): if this login is no longer the active
            // session, leave the account
            if (booked && !subView && !Supa.sessionActiveThrottled(this)) {
                // A lost session ends this load before any fetch; onKicked must run on the UI
                // thread because it rebuilds the views.
                runOnUiThread { onKicked() }; return@execute
            }
            // These defaults are what gets painted when the odds fetch fails: no match, no score,
            // empty markets.
            var oddsM: JSONObject? = null; var score: JSONObject? = null
            var sess = JSONObject(); var sessNames = emptyList<String>()
            try {
                // Passed as the net argument to every OddsFetch call in this load.
                val net = !MicActivity.active
                val matches = OddsFetch.matches(this, net)
                if (matches.length() > 0) {
                    val sel = Prefs.get(this, "odds_event", "")
                    // The pref-selected event, or the first fetched match when the pref is blank
                    // or no longer listed.
                    oddsM = (0 until matches.length()).map { matches.getJSONObject(it) }
                        .firstOrNull { it.optString("eventId") == sel } ?: matches.getJSONObject(0)
                    val eid = oddsM.optString("eventId")
                    score = OddsFetch.score(this, eid, net)
                    // A missing score means innings 1 at 0.0 overs when choosing the two session
                    // names.
                    val inn = score?.optInt("innings", 1) ?: 1
                    val ov = score?.optDouble("overs", 0.0) ?: 0.0
                    sessNames = OddsFetch.pickSessionNames(inn, ov)
                    // A failed session fetch keeps sess empty, so both market cards show "—"
                    // prices.
                    try { sess = OddsFetch.sessions(this, eid, net) } catch (e: Exception) {}
                }
            } catch (e: Exception) {}

            // match book (GT) of the selected live match
            var teams = emptyList<String>(); var gt = DoubleArray(0); var matchTitle = ""; var mid = ""
            // every live match (result blank) as id + label, in the fetched order → pills
            val liveList = ArrayList<Pair<String, String>>()
            try {
                // With no token the exception skips the whole match section, leaving no teams and
                // an empty GT.
                if (Prefs.token(this).isEmpty()) throw IllegalStateException("no token")
                // Sorted newest trade_date first, then newest created_at, so the fallback below
                // picks the newest live match and the pills appear in that order.
                val ms = Supa.getArray(this, "trading_sessions?select=*&order=trade_date.desc,created_at.desc")
                val liveM = ArrayList<JSONObject>()
                // A match counts as live when its result is null or blank after trimming.
                for (i in 0 until ms.length()) ms.getJSONObject(i).also { if (it.isNull("result") || it.optString("result").trim().isEmpty()) liveM.add(it) }
                for (x in liveM) liveList.add(Pair(x.optString("id"), matchLabel(x)))
                val selM = Prefs.get(this, "sel_match", "")
                // Falls back to the newest live match when the sel_match pref is blank or points
                // to a settled match.
                val m = liveM.firstOrNull { it.optString("id") == selM } ?: liveM.firstOrNull()
                if (m != null) {
                    mid = m.optString("id"); matchTitle = matchLabel(m); teams = teamsOf(m)
                    val trades = Supa.getArray(this, "trading_entries?select=*&session_id=eq.$mid")
                    val parties = Supa.getArray(this, "parties?select=name,config")
                    val setArr = Supa.getArray(this, "settings?select=partners")
                    // Partners come from the first settings row only, or an empty array when there
                    // are no rows or no partners field.
                    val partners = if (setArr.length() > 0) setArr.getJSONObject(0).optJSONArray("partners") ?: JSONArray() else JSONArray()
                    // Calc.gtTrue receives the match's trades, all party rows and the partners
                    // list, and returns one value per team.
                    gt = Calc.gtTrue(teams, trades, parties, partners)
                }
            } catch (e: Exception) {}

            // session ladder: 11 runs of the selected live session with their net payoff
            var ladRuns = emptyList<Int>(); var ladNp = emptyList<Double>()
            var ladLast = -1; var ladName = ""
            try {
                // The ladder needs the match id chosen above; without a live match it keeps its
                // empty defaults.
                if (mid.isNotEmpty()) {
                    val all = Supa.getArray(this, "match_sessions?select=*&match_id=eq.$mid&order=created_at.desc")
                    val selS = Prefs.get(this, "sel_session", "")
                    val liveS = ArrayList<JSONObject>()
                    for (i in 0 until all.length()) all.getJSONObject(i).also { if (it.isNull("result") || it.optString("result").trim().isEmpty()) liveS.add(it) }
                    // Same selection rule as matches: the sel_session pref if still live, else the
                    // newest live session, else an exception that leaves the ladder empty.
                    val se = liveS.firstOrNull { it.optString("id") == selS }
                        ?: liveS.firstOrNull()
                        ?: throw IllegalStateException("no live session")
                    ladName = se.optString("name").ifEmpty { "Session" }
                    // commission_type is lower-cased before it is passed on as the key to
                    // Settle.sessionNP.
                    val sid = se.optString("id"); val ctypeKey = se.optString("commission_type").lowercase()
                    // Ordered newest first, so index 0 below is the most recent bet.
                    val bets = Supa.getArray(this, "session_bets?select=*&session_id=eq.$sid&deleted=eq.false&order=created_at.desc")
                    // party-settle inputs: party configs by lower-case name + commission partners
                    val sParties = Supa.getArray(this, "parties?select=name,config")
                    val sSet = Supa.getArray(this, "settings?select=partners")
                    val sPartners = if (sSet.length() > 0) sSet.getJSONObject(0).optJSONArray("partners") ?: JSONArray() else JSONArray()
                    val cfgByName = HashMap<String, JSONObject>()
                    // Keys are trimmed and lower-cased names; with duplicate names the later row
                    // wins, and a missing config becomes an empty object.
                    for (i in 0 until sParties.length()) { val p = sParties.getJSONObject(i); cfgByName[p.optString("name").trim().lowercase()] = p.optJSONObject("config") ?: JSONObject() }
                    // The run of the newest bet, or -1 when there are no bets or it has no run.
                    ladLast = if (bets.length() > 0) bets.getJSONObject(0).optInt("run", -1) else -1
                    // last-run increase → CLEAR the manual start (back to auto). The first load
                    // only records the last run, so nothing is cleared then.
                    if (ladLast > prevLadLast) { if (prevLadLast >= 0 && Prefs.getInt(this, "layfrom", 0) > 0) Prefs.set(this, "layfrom", "0"); prevLadLast = ladLast }
                    // Worked example: prevLadLast 40, a new bet at run 42 with layfrom 35 resets
                    // layfrom to 0, so the start becomes 37. A lower run never updates
                    // prevLadLast.
                    val lf = Prefs.getInt(this, "layfrom", 0)
                    // Manual start if set, otherwise five below the last run, floored at 0 (last
                    // 42 gives 37, last 3 gives 0), otherwise 1 when there are no bets.
                    val start = if (lf > 0) lf else if (ladLast >= 0) maxOf(0, ladLast - 5) else 1
                    val rr = ArrayList<Int>(); val nn = ArrayList<Double>()
                    // Always 11 consecutive runs from start; for start 37 that is runs 37 to 47.
                    for (k in 0 until 11) {
                        val r = start + k
                        rr.add(r)
                        // party-aware net via Settle.sessionNP; plain Calc.np if that fails
                        val np = try {
                            Settle.sessionNP(bets, r, cfgByName, ctypeKey, sPartners)
                        } catch (e: Exception) { Calc.np(bets, r) }
                        nn.add(np)
                    }
                    ladRuns = rr; ladNp = nn
                }
            } catch (e: Exception) {}

            // One post paints every section from the values gathered above, so a partly failed
            // load still updates each section with its defaults.
            runOnUiThread { if (!booked) return@runOnUiThread  // ended after a logout or kick: no book views left
                paintMatchPills(liveList, mid)
                paintOdds(oddsM, score, sess, sessNames)
                paintGt(matchTitle, teams, gt)
                paintLadder(ladName, ladRuns, ladNp, ladLast)
                // The stamp uses the device's local time in 24-hour HH:mm form.
                findViewById<TextView>(R.id.bp_footer).text = "updated " + SimpleDateFormat("HH:mm", Locale.US).format(Date())
            }
        }
    }

    /** format a cricket price: whole rates below 10000 drop the decimals, others keep 2dp, "—" if not positive */
    private fun fmtPrice(v: Double): String {
        // Examples: 0 or a missing price gives "—", 2.0 gives "2", 1.85 gives "1.85" and 12000.0
        // gives "12000.00".
        if (v <= 0.0) return "—"
        return if (v == kotlin.math.floor(v) && v < 10000) v.toLong().toString() else String.format(Locale.US, "%.2f", v)
    }

    /* ── odds + score + the 2 session markets ── */
    private fun paintOdds(m: JSONObject?, score: JSONObject?, sess: JSONObject, names: List<String>) {
        val ev = findViewById<TextView>(R.id.bp_event_name)
        // With no odds match only the event title changes; prices, score and cards keep the text
        // from the previous paint.
        if (m == null) { ev.text = "Pick cricket match"; return }
        ev.text = "${m.optString("teamA")} v ${m.optString("teamB")}"
        // A missing side object becomes empty, so its back and lay prices show "—".
        val a = m.optJSONObject("a") ?: JSONObject(); val b = m.optJSONObject("b") ?: JSONObject()
        findViewById<TextView>(R.id.bp_aName).text = m.optString("teamA")
        findViewById<TextView>(R.id.bp_aBack).text = fmtPrice(a.optDouble("back", 0.0))
        findViewById<TextView>(R.id.bp_aLay).text = fmtPrice(a.optDouble("lay", 0.0))
        findViewById<TextView>(R.id.bp_bName).text = m.optString("teamB")
        findViewById<TextView>(R.id.bp_bBack).text = fmtPrice(b.optDouble("back", 0.0))
        findViewById<TextView>(R.id.bp_bLay).text = fmtPrice(b.optDouble("lay", 0.0))

        val sc1 = findViewById<TextView>(R.id.bp_sc1); val sc2 = findViewById<TextView>(R.id.bp_sc2)
        val live = findViewById<TextView>(R.id.bp_live)
        // Score lines show only when l1 is present; l2 is optional, and the live badge follows l1.
        if (score != null && score.optString("l1").isNotEmpty()) {
            sc1.visibility = View.VISIBLE; sc1.text = score.optString("l1")
            if (score.optString("l2").isNotEmpty()) { sc2.visibility = View.VISIBLE; sc2.text = score.optString("l2") }
            else sc2.visibility = View.GONE
            live.visibility = View.VISIBLE
        } else { sc1.visibility = View.GONE; sc2.visibility = View.GONE; live.visibility = View.GONE }

        // getOrNull means fewer than two session names blanks the missing card instead of
        // throwing.
        paintSess(0, names.getOrNull(0), sess); paintSess(1, names.getOrNull(1), sess)
    }

    /** one market card: title (Line-stripped) + No/Yes prices, or a lock when the market is closed */
    private fun paintSess(idx: Int, name: String?, sess: JSONObject) {
        // idx 0 fills the first card and any other value fills the second.
        val t = findViewById<TextView>(if (idx == 0) R.id.bp_s1t else R.id.bp_s2t)
        val no = findViewById<TextView>(if (idx == 0) R.id.bp_s1no else R.id.bp_s2no)
        val yes = findViewById<TextView>(if (idx == 0) R.id.bp_s1yes else R.id.bp_s2yes)
        // Without a name the whole card is cleared.
        if (name == null) { t.text = ""; no.text = ""; yes.text = ""; return }
        // A name absent from sess shows the name with " Line" removed; for example "6 Over Line"
        // becomes "6 Over", with "—" prices.
        val d = sess.optJSONObject(name); if (d == null) { t.text = name.replace(" Line", ""); no.text = "—"; yes.text = "—"; return }
        t.text = d.optString("title", name)
        // The title falls back to the name; a market that is not open shows locks in place of
        // prices.
        if (d.optBoolean("open", false)) { no.text = fmtPrice(d.optDouble("no", 0.0)); yes.text = fmtPrice(d.optDouble("yes", 0.0)) }
        else { no.text = "🔒"; yes.text = "🔒" }
    }

    /** table cell: centered bold text on the head or number background, weight `w` */
    private fun cell(text: String, head: Boolean, w: Float, color: Int = INK): TextView = TextView(this).apply {
        // Every cell is bold and centered; head cells use the smaller size and the head
        // background.
        this.text = text; gravity = Gravity.CENTER; setPadding(dp(4), dp(10), dp(4), dp(10))
        setTypeface(null, Typeface.BOLD); textSize = if (head) 13f else 15f
        setTextColor(color)
        setBackgroundResource(if (head) R.drawable.cell_head else R.drawable.cell_num)
        // Width 0 with weight w, so cells share the row width in proportion to their weights.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, w)
    }

    /* ── live MATCH pills — one per live match; the selected one (sel_match) is highlighted.
       Tapping a pill selects its match via prefs and reloads. ── */
    private fun paintMatchPills(live: List<Pair<String, String>>, selId: String) {
        val wrap = findViewById<android.widget.HorizontalScrollView>(R.id.bp_match_pick_wrap)
        val box = findViewById<LinearLayout>(R.id.bp_match_pills); box.removeAllViews()
        // Pills appear only when there are at least two live matches, since a single match needs
        // no choice.
        if (live.size < 2) { wrap.visibility = View.GONE; return }      // zero/one live match → hidden
        wrap.visibility = View.VISIBLE
        for ((id, label) in live) {
            // Compared with the match id load() actually used, so the newest-match fallback is
            // highlighted even when the sel_match pref is stale.
            val on = id == selId
            box.addView(TextView(this).apply {
                text = label; textSize = 13f; setTypeface(null, Typeface.BOLD)
                setTextColor(if (on) 0xFFFFFFFF.toInt() else TEAL)
                setPadding(dp(14), dp(8), dp(14), dp(8))
                background = GradientDrawable().apply { setColor(if (on) TEAL else 0xFFEDF2F4.toInt()); cornerRadius = dp(20).toFloat() }
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) }
                // Tapping a pill stores the match id and reloads; the ladder then falls back to
                // that match's newest live session unless sel_session also belongs to it.
                setOnClickListener { Prefs.set(this@BookPageActivity, "sel_match", id); load() }
            })
        }
    }

    /* ── MATCH BOOK: one column per team of the current match, one "GT" row. ── */
    private fun paintGt(title: String, teams: List<String>, gt: DoubleArray) {
        // The band shows only the plain heading when no match was found.
        findViewById<TextView>(R.id.bp_gt_band).text = if (title.isEmpty()) "MATCH BOOK" else "MATCH BOOK · $title"
        val box = findViewById<LinearLayout>(R.id.bp_gt); box.removeAllViews()
        // No teams means the match section found no live match or failed, so a placeholder
        // replaces the table.
        if (teams.isEmpty()) {
            box.addView(TextView(this).apply { text = "No live match"; setPadding(dp(14), dp(16), dp(14), dp(16)); setTextColor(0xFF64757C.toInt()) })
            return
        }
        // team header row
        box.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            // A blank corner cell at weight 0.6 lines the team names up over the GT values.
            addView(cell("", true, 0.6f, TEAL))
            teams.forEach { addView(cell(it, true, 1f, TEAL)) } })
        // GT row — Calc.gtTrue value per team, 0 where missing
        box.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            addView(cell("GT", true, 0.6f, TEAL))
            // A GT array shorter than the team list pads with 0.0; for example 3 teams and gt
            // [1500.0, -800.0] shows 1500, -800 and 0, coloured POS, NEG and POS.
            teams.forEachIndexed { k, _ -> val v = if (k < gt.size) gt[k] else 0.0
                addView(cell(inr(v), false, 1f, if (v < 0) NEG else POS)) } })
    }

    /* ── SESSION LADDER: split into TWO side-by-side columns (the left one takes the extra
       row). The top band shows the lay-from start; tapping it (not in the sub view) edits
       it; blank/0 = auto (last run −5). ── */
    private fun paintLadder(name: String, runs: List<Int>, np: List<Double>, last: Int) {
        // Read at paint time, after load() may already have reset it to 0 for a new last run.
        val lfNow = Prefs.getInt(this, "layfrom", 0)
        val bandV = findViewById<TextView>(R.id.bp_ladder_band)
        bandV.text = (if (name.isEmpty()) "SESSION LADDER" else "SESSION LADDER · $name") +
            (if (lfNow > 0) "  ·  lay-from $lfNow ⚙" else "  ·  ⚙ lay-from")
        // the sub view shows the band without the lay-from editor
        if (!subView) bandV.setOnClickListener { promptLayFrom() }
        // Cleared on every paint so repeated refreshes do not stack tables.
        val box = findViewById<LinearLayout>(R.id.bp_ladder); box.removeAllViews()
        if (runs.isEmpty()) {
            box.addView(TextView(this).apply { text = "No live session"; setPadding(dp(14), dp(16), dp(14), dp(16)); setTextColor(0xFF64757C.toInt()) })
            return
        }
        // For 11 runs, half = 6: rows 0 to 5 go left and rows 6 to 10 go right.
        val half = (runs.size + 1) / 2             // right column one run shorter
        val cols = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val left = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f) }
        val right = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(6) } }
        // per-column header (RUN | NP) so each half is independently readable
        for (c in listOf(left, right)) c.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            // Both columns get their own RUN | NP header with weights 1 and 1.4.
            addView(cell("RUN", true, 1f, TEAL)); addView(cell("NP", true, 1.4f, TEAL)) })
        for (i in runs.indices) {
            val col = if (i < half) left else right
            col.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
                // The run that matches the newest bet's run is coloured TEAL so it stands out.
                addView(cell("${runs[i]}", false, 1f, if (runs[i] == last) TEAL else INK))
                // np has the same length as runs, since load() appends one value per run.
                addView(cell(inr(np[i]), false, 1.4f, if (np[i] < 0) NEG else POS)) })
        }
        cols.addView(left); cols.addView(right); box.addView(cols)
    }

    // ── helpers: team list + match label ──
    private fun teamsOf(m: JSONObject): List<String> {
        // An explicit teams array wins when it holds at least one non-blank name after trimming.
        val arr = m.optJSONArray("teams")
        if (arr != null && arr.length() > 0) {
            val out = (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotEmpty() }
            if (out.isNotEmpty()) return out
        }
        val t1 = m.optString("team1").trim(); val t2 = m.optString("team2").trim()
        // Otherwise the two legacy fields are used, with "1" or "2" standing in for a blank name.
        return listOf(t1.ifEmpty { "1" }, t2.ifEmpty { "2" })
    }
    /**
     * Label rule: the trimmed name, or "team1 v team2" when the name is blank, with " (type)"
     * added when a type is set; for example name "", teams A and B, type "T20" gives "A v B
     * (T20)".
     */
    private fun matchLabel(m: JSONObject): String {
        val nm = m.optString("name").trim()
        val base = if (nm.isNotEmpty()) nm else m.optString("team1").trim() + " v " + m.optString("team2").trim()
        val type = m.optString("type").trim()
        return if (type.isNotEmpty()) "$base ($type)" else base
    }
}
