/*
 * Settings screen that keeps its choices in Prefs and pushes them out to the home-screen widgets
 * and the live service. Login runs through Supa on a worker thread and stores the mobile_ok flag.
 * Most actions check that flag, along with the stored token, before they run: starting live mode,
 * adding widgets and loading matches. The match list is built from a remote query as checkboxes
 * whose tags hold session ids. The checked ids are saved as a comma-separated watch_matches
 * string, and WidgetRender.refreshAll redraws the widgets after most changes.
 */
package com.gardetia.book

import android.Manifest
import android.app.AlertDialog
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Views are bound in onCreate, and every other method assumes that has already happened.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var inUser: EditText
    private lateinit var inPass: EditText
    private lateinit var tvStatus: TextView
    private lateinit var cbGt: CheckBox
    private lateinit var cbSession: CheckBox
    private lateinit var inLayFrom: EditText
    private lateinit var tvLiveStatus: TextView
    private lateinit var swDark: CompoundButton
    private lateinit var swLive: CompoundButton
    /**
     * Holds one CheckBox per unsettled match, with the session id in its tag; checkedMatchCount
     * and saveWatch read the selection straight from these children.
     */
    private lateinit var llMatches: LinearLayout
    private lateinit var tvMatchesHint: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        inUser = findViewById(R.id.in_user)
        inPass = findViewById(R.id.in_pass)
        tvStatus = findViewById(R.id.tv_status)
        cbGt = findViewById(R.id.cb_gt)
        cbSession = findViewById(R.id.cb_session)
        inLayFrom = findViewById(R.id.in_layfrom)
        tvLiveStatus = findViewById(R.id.tv_live_status)
        swDark = findViewById(R.id.sw_dark)
        swLive = findViewById(R.id.sw_live)
        llMatches = findViewById(R.id.ll_matches)
        tvMatchesHint = findViewById(R.id.tv_matches_hint)

        // Defaults apply when a key is missing: dark off, live_auto on, both widget kinds shown,
        // layfrom 1. onResume and doLogin use the same default of true for live_auto.
        swDark.isChecked = Prefs.getBool(this, "dark", false)
        swLive.isChecked = Prefs.getBool(this, "live_auto", true)
        cbGt.isChecked = Prefs.getBool(this, "show_gt", true)
        cbSession.isChecked = Prefs.getBool(this, "show_session", true)
        inLayFrom.setText(Prefs.getInt(this, "layfrom", 1).toString())
        refreshStatus()

        findViewById<Button>(R.id.btn_login).setOnClickListener { doLogin() }
        findViewById<Button>(R.id.btn_refresh).setOnClickListener { saveAndRefresh() }
        // Logout stops the service first, then clears the session, then redraws widgets and both
        // status lines.
        findViewById<Button>(R.id.btn_logout).setOnClickListener {
            LiveService.stop(this)
            Supa.logout(this)
            Toast.makeText(this, "Logged out", Toast.LENGTH_SHORT).show()
            WidgetRender.refreshAll(this)
            refreshStatus()
            refreshLiveUi()
        }

        swDark.setOnCheckedChangeListener { _, on ->
            Prefs.setBool(this, "dark", on)
            WidgetRender.refreshAll(this)
        }
        swLive.setOnCheckedChangeListener { _, on ->
            Prefs.setBool(this, "live_auto", on)
            // Turning the switch on with mobile access goes through ensureLive, which may only ask
            // for notification permission this time. Turning it off, or turning it on without
            // mobile access, stops the service, and the second case also shows the toast below.
            if (on && mobileOk()) ensureLive() else LiveService.stop(this)
            if (on && !mobileOk())
                Toast.makeText(this, "Mobile access not enabled — contact your provider", Toast.LENGTH_LONG).show()
            // Refresh status after the service has a moment to start/stop.
            swLive.postDelayed({ refreshLiveUi() }, 400)
        }

        findViewById<Button>(R.id.btn_add_both).setOnClickListener { addWidgets(true, true) }
        findViewById<Button>(R.id.btn_add_gt).setOnClickListener { addWidgets(true, false) }
        findViewById<Button>(R.id.btn_add_se).setOnClickListener { addWidgets(false, true) }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the service only if all four hold: auto live on, a token present, mobile
        // access, and not already running. This calls LiveService.start directly, so it skips the
        // permission request and battery prompt in ensureLive.
        if (Prefs.getBool(this, "live_auto", true) && Prefs.token(this).isNotEmpty() && mobileOk() && !LiveService.isRunning(this))
            LiveService.start(this)
        refreshLiveUi()
        loadMatches()
    }

    /**
     * There are three outcomes: no token, an agent account (both clear the list and only set a
     * hint), or a fetch on a worker thread. Views are touched only inside runOnUiThread.
     */
    private fun loadMatches() {
        if (Prefs.token(this).isEmpty()) {
            llMatches.removeAllViews()
            tvMatchesHint.text = "Log in to load matches."
            return
        }
        if (Prefs.getBool(this, "is_agent", false)) {
            llMatches.removeAllViews()
            tvMatchesHint.text = "Signed in as an agent — add the widget below. Turn on Live mode above for auto-updates, tap the widget to refresh, and tap the chips to switch matches/sessions."
            return
        }
        Thread {
            // Asks for the 20 newest sessions, ordered by trade_date with created_at breaking
            // ties. Any exception becomes null, which the UI thread reports as a load failure.
            val list = try { Supa.getArray(this, "trading_sessions?select=id,name,team1,team2,type,result,trade_date&order=trade_date.desc,created_at.desc&limit=20") } catch (_: Exception) { null }
            runOnUiThread {
                if (list == null) { tvMatchesHint.text = "Couldn't load matches."; return@runOnUiThread }
                populateMatches(list)
            }
        }.start()
    }

    /**
     * Rebuilds the list from scratch. An empty array and an array where every match is settled get
     * different hints, which is why shown is counted.
     */
    private fun populateMatches(arr: JSONArray) {
        llMatches.removeAllViews()
        if (arr.length() == 0) { tvMatchesHint.text = "No matches yet."; return }
        tvMatchesHint.text = ""
        // A stored value of " a, b,," becomes the set {a, b}; blank pieces are dropped so an empty
        // preference selects nothing.
        val selected = Prefs.get(this, "watch_matches", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }.toHashSet()
        var shown = 0
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            // isNull is tested first, so a JSON null result still counts as an open match.
            if (!m.isNull("result") && m.optString("result").trim().isNotEmpty()) continue   // hide settled/completed matches
            val id = m.optString("id")
            val cb = CheckBox(this)
            cb.text = matchLabelOf(m)
            cb.setTextColor(0xFF17384A.toInt())
            // The initial state is set before the listener is attached, so filling the list does
            // not trigger saveWatch.
            cb.isChecked = selected.contains(id)
            cb.tag = id
            cb.setOnCheckedChangeListener { _, checked ->
                if (checked && checkedMatchCount() > 3) {
                    cb.isChecked = false
                    Toast.makeText(this, "You can watch up to 3 matches", Toast.LENGTH_SHORT).show()
                    return@setOnCheckedChangeListener
                }
                saveWatch()
            }
            llMatches.addView(cb); shown++
        }
        if (shown == 0) tvMatchesHint.text = "No live matches right now."
    }

    /**
     * Counts only CheckBox children, so the limit check sees exactly the rows built by
     * populateMatches.
     */
    private fun checkedMatchCount(): Int {
        var n = 0
        for (i in 0 until llMatches.childCount) {
            val v = llMatches.getChildAt(i)
            if (v is CheckBox && v.isChecked) n++
        }
        return n
    }

    /**
     * Ids are saved in list order, and nothing checked saves an empty string. Widgets are redrawn
     * so they follow the new selection.
     */
    private fun saveWatch() {
        val ids = ArrayList<String>()
        for (i in 0 until llMatches.childCount) {
            val v = llMatches.getChildAt(i)
            if (v is CheckBox && v.isChecked) (v.tag as? String)?.let { ids.add(it) }
        }
        Prefs.set(this, "watch_matches", ids.joinToString(","))
        WidgetRender.refreshAll(this)
    }

    /**
     * For example, a blank name with team1 "A", team2 "B" and type "T20" gives "A v B (T20)"; a
     * blank type drops the brackets.
     */
    private fun matchLabelOf(m: JSONObject): String {
        val name = m.optString("name").trim()
        val base = if (name.isNotEmpty()) name else (m.optString("team1").trim() + " v " + m.optString("team2").trim())
        val type = m.optString("type").trim()
        return if (type.isNotEmpty()) "$base ($type)" else base
    }

    /** True only if mobile access is enabled for this account. */
    private fun mobileOk(): Boolean = Prefs.getBool(this, "mobile_ok", false)

    /**
     * Needs a token and mobile access. On API 33 and up without notification permission, it only
     * asks (request code 101) and returns; onRequestPermissionsResult then starts the service.
     */
    private fun ensureLive() {
        if (Prefs.token(this).isEmpty() || !mobileOk()) return
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            return
        }
        LiveService.start(this)
        askBatteryExemption()
    }

    // Asks the user once to exempt the app from battery optimization.
    private fun askBatteryExemption() {
        // The flag is set only once the app is known not to be exempt, and before the intent is
        // launched. An app that is already exempt is checked again next time, and a launch that
        // throws still counts as asked.
        if (Prefs.getBool(this, "asked_battery", false)) return
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (pm.isIgnoringBatteryOptimizations(packageName)) return
            Prefs.setBool(this, "asked_battery", true)
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        } catch (_: Exception) { /* best-effort */ }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 101 is the one ensureLive uses. The service is started and the prompt shown
        // whatever grantResults holds.
        if (requestCode == 101) { LiveService.start(this); askBatteryExemption(); refreshLiveUi() }
    }

    private fun refreshLiveUi() {
        // Shows whether the service is actually running, not the live_auto preference, which is
        // why the switch handler waits before calling this.
        val on = LiveService.isRunning(this)
        tvLiveStatus.text = if (on) "Live mode is ON — updating with no delay" else "Live mode is off"
        tvLiveStatus.setTextColor(if (on) 0xFF1B7A4B.toInt() else 0xFF64757C.toInt())
    }

    /**
     * Gated on mobile access and launcher support. Only the "both" path passes a PendingIntent to
     * PinReceiver (request code 99) as the success callback of the GT pin; FLAG_IMMUTABLE is
     * required for PendingIntents on newer Android versions. With both flags false nothing is
     * requested but the toast still shows.
     */
    private fun addWidgets(gt: Boolean, se: Boolean) {
        if (!mobileOk()) { Toast.makeText(this, "Mobile access not enabled — contact your provider", Toast.LENGTH_LONG).show(); return }
        val mgr = AppWidgetManager.getInstance(this)
        if (!mgr.isRequestPinAppWidgetSupported()) {
            Toast.makeText(this,
                "Your launcher can't auto-add. Long-press the home screen → Widgets → Shree Shyam Book.",
                Toast.LENGTH_LONG).show()
            return
        }
        if (gt && se) {
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pinCallback = PendingIntent.getBroadcast(this, 99, Intent(this, PinReceiver::class.java), flags)
            mgr.requestPinAppWidget(ComponentName(this, GtWidget::class.java), null, pinCallback)
        } else if (gt) {
            mgr.requestPinAppWidget(ComponentName(this, GtWidget::class.java), null, null)
        } else if (se) {
            mgr.requestPinAppWidget(ComponentName(this, SessionWidget::class.java), null, null)
        }
        Toast.makeText(this, "Confirm the pop-up to add", Toast.LENGTH_SHORT).show()
    }

    private fun refreshStatus() {
        val u = Prefs.get(this, "user")
        // Logged in needs both a saved user and a token; "name@host" is shown as "name".
        if (u.isNotEmpty() && Prefs.token(this).isNotEmpty()) {
            tvStatus.text = "Logged in as ${u.substringBefore("@")}"
            tvStatus.setTextColor(0xFF1B7A4B.toInt())
        } else {
            tvStatus.text = "Not logged in"
            tvStatus.setTextColor(0xFFC0392B.toInt())
        }
    }

    /**
     * The username is trimmed but the password is not. Input is checked on the UI thread, while
     * the network work and Prefs writes happen on a worker thread.
     */
    private fun doLogin() {
        val u = inUser.text.toString().trim()
        val p = inPass.text.toString()
        if (u.isEmpty() || p.isEmpty()) {
            Toast.makeText(this, "Enter username and password", Toast.LENGTH_SHORT).show(); return
        }
        tvStatus.text = "Logging in…"
        Thread {
            try {
                Supa.login(this, u, p)
                // Agent accounts load their info from the agent endpoint.
                if (Prefs.getBool(this, "is_agent", false)) {
                    var biz = ""
                    var mustChange = false
                    var ok = true
                    try {
                        val j = Supa.agentCall(this, JSONObject().put("action", "me"))
                        biz = j.optString("business_name", "")
                        mustChange = j.optBoolean("must_change_pw", false)
                    } catch (_: Exception) { ok = false }
                    Prefs.set(this, "biz_name", biz)
                    Prefs.setBool(this, "mobile_ok", true)
                    runOnUiThread {
                        inPass.setText("")
                        refreshStatus()
                        loadMatches()
                        refreshLiveUi()
                        if (!ok)
                            Toast.makeText(this, "Signed in, but couldn't load your share info. Pull to refresh.", Toast.LENGTH_LONG).show()
                        // A required password change opens the prompt instead of starting live
                        // mode.
                        if (mustChange) promptAgentPasswordChange()
                        else {
                            Toast.makeText(this, "Logged in", Toast.LENGTH_SHORT).show()
                            if (Prefs.getBool(this, "live_auto", true)) ensureLive()
                        }
                    }
                    // Runs on the worker thread right after the UI block is posted, so widgets may
                    // redraw before that block runs.
                    WidgetRender.refreshAll(this)
                    return@Thread
                }
                // A throw from mobileEnabled ends up in the outer catch and shows as a failed
                // login, while a failed businessName is ignored. Without mobile access the service
                // is stopped and widgets are not redrawn.
                val mob = Supa.mobileEnabled(this)
                Prefs.setBool(this, "mobile_ok", mob)
                try { Prefs.set(this, "biz_name", Supa.businessName(this)) } catch (_: Exception) {}
                if (!mob) LiveService.stop(this)
                runOnUiThread {
                    inPass.setText("")
                    refreshStatus()
                    loadMatches()
                    if (mob) {
                        Toast.makeText(this, "Logged in", Toast.LENGTH_SHORT).show()
                        if (Prefs.getBool(this, "live_auto", true)) ensureLive()
                    } else {
                        Toast.makeText(this, "Mobile access not enabled — contact your provider", Toast.LENGTH_LONG).show()
                        tvStatus.text = "Logged in — mobile access is not enabled for this account.\nContact your provider to enable the mobile app."
                        tvStatus.setTextColor(0xFFC0392B.toInt())
                    }
                }
                if (mob) WidgetRender.refreshAll(this)
            } catch (e: Exception) {
                // Any exception from login, or from the non-agent mobileEnabled check, lands here;
                // a null message shows as "Login failed: ".
                runOnUiThread {
                    tvStatus.text = "Login failed: ${e.message ?: ""}"
                    tvStatus.setTextColor(0xFFC0392B.toInt())
                }
            }
        }.start()
    }

    // Shown when the agent must set a new password to finish signing in.
    private fun promptAgentPasswordChange() {
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        input.hint = "New password (min 6 characters)"
        val dlg = AlertDialog.Builder(this)
            .setTitle("Set your password")
            .setMessage("For your security, choose a new password to finish signing in.")
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("Save", null)
            .create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val np = input.text.toString()
            if (np.length < 6) {
                Toast.makeText(this, "At least 6 characters", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            Thread {
                try {
                    Supa.changePassword(this, np)
                    // Clear the must-change flag; failures are ignored.
                    try { Supa.agentCall(this, JSONObject().put("action", "clear_must_change")) } catch (_: Exception) {}
                    runOnUiThread {
                        Toast.makeText(this, "Password updated", Toast.LENGTH_SHORT).show()
                        dlg.dismiss()
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        Toast.makeText(this, "Couldn't update password: ${e.message ?: ""}", Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }
    }

    private fun saveAndRefresh() {
        Prefs.setBool(this, "show_gt", cbGt.isChecked)
        Prefs.setBool(this, "show_session", cbSession.isChecked)
        // Text that is not a number becomes 1 and negatives are clamped to 0; for example "abc"
        // saves 1, "-3" saves 0 and "5" saves 5.
        val lf = try { inLayFrom.text.toString().trim().toInt() } catch (_: Exception) { 1 }
        Prefs.set(this, "layfrom", (if (lf < 0) 0 else lf).toString())
        Toast.makeText(this, "Saved — refreshing widgets", Toast.LENGTH_SHORT).show()
        WidgetRender.refreshAll(this)
    }
}
