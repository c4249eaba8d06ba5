/*
 * Owner panel, More tab forms: clients (list, form, delete), agents, partners.
 */
package com.gardetia.book

import android.app.AlertDialog
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/* ── clients ── */
/** every party with its balance, a search, and an add button; rows swipe left for Modify / Delete */
fun MainActivity.showClients() = page("Clients") { b ->
    val search = labeledField(b, "Search", false, "")
    val loadList = Ref.ObjectRef<() -> Unit>()
    b.addView(primaryBtn("Search", ReloadListAction(loadList)))
    b.addView(primaryBtn("Add client") { showClientForm(null) })
    val host = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(10), 0, 0) }
    b.addView(host)
    loadList.element = LoadPartiesAction(host, this, search, loadList)
    loadList.element()
}

fun MainActivity.showClientForm(party: JSONObject?) =
    page(if (party == null) "New client" else "Modify client", ClientFormBody(party, this))

/** a party with a pending balance is refused; otherwise, once confirmed, its row is deleted */
fun MainActivity.tryDeleteClient(party: JSONObject, bal: Double, reload: () -> Unit) {
    val nm = party.optString("name")
    if (Math.abs(bal) >= 0.005) { toast("$nm has a pending balance of ${WidgetRender.inr(bal)} — settle it first"); return }
    AlertDialog.Builder(this).setTitle("Delete $nm?").setNegativeButton("Cancel", null)
        .setPositiveButton("Delete") { _, _ ->
            exec.execute {
                try {
                    Supa.delete(this, "parties?id=eq.${party.optString("id")}")
                    runOnUiThread { toast("Client \"$nm\" deleted ✓"); reload() }
                } catch (e: Exception) { runOnUiThread { toast("Failed: ${e.message}") } }
            }
        }.show()
}

/** a row over Modify / Delete buttons; dragging it left opens it (and closes the row open before) */
fun MainActivity.swipeRow(content: View, modify: () -> Unit, delete: () -> Unit): View {
    val w = dp(180).toFloat()
    val row = plainRow(content)
    val acts = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END }
    for ((t, c, go) in listOf(Triple("Modify", POS, modify), Triple("Delete", NEG, delete)))
        acts.addView(TextView(this).apply {
            text = t; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt()); setBackgroundColor(c)
            layoutParams = LinearLayout.LayoutParams((w / 2).toInt(), LinearLayout.LayoutParams.MATCH_PARENT)
            setOnClickListener { content.translationX = 0f; openSwipeFg = null; go() }
        })
    row.addView(acts, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    var x0 = 0f
    content.setOnTouchListener { v, e ->
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { if (openSwipeFg !== v) { openSwipeFg?.translationX = 0f; openSwipeFg = null }; x0 = e.rawX - v.translationX }
            MotionEvent.ACTION_MOVE -> v.translationX = (e.rawX - x0).coerceIn(-w, 0f)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val open = v.translationX < -w / 2
                v.translationX = if (open) -w else 0f
                if (open) openSwipeFg = v else if (openSwipeFg === v) openSwipeFg = null
            }
        }
        true
    }
    return row
}

/** the capital account's row: tappable, never swiped, so never deleted */
fun MainActivity.undeletableRow(content: View): View = plainRow(content)

private fun MainActivity.plainRow(content: View) = FrameLayout(this).apply {
    layoutParams = fw().apply { bottomMargin = dp(1) }
    content.setBackgroundColor(0xFFFFFFFF.toInt())
    addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
}

/* ── settings: agents, partners, capital ── */
/** loads the settings row, then [build]s the form into [b] */
private fun MainActivity.withSettings(b: LinearLayout, build: (JSONObject) -> Unit) {
    b.addView(label("Loading…", 13f, MUTED))
    exec.execute {
        try {
            val s = Supa.getArray(this, "settings?select=*&limit=1").optJSONObject(0) ?: JSONObject()
            runOnUiThread { b.removeAllViews(); build(s) }
        } catch (e: Exception) { runOnUiThread { b.removeAllViews(); b.addView(label("Failed: ${e.message}", 13f, NEG)) } }
    }
}

/** stores [value] as the settings' [key], then rebuilds [body] with [rebuild] */
private fun MainActivity.saveSetting(body: LinearLayout, key: String, value: JSONArray, rebuild: () -> Unit) = exec.execute {
    try {
        Supa.update(this, "settings?owner=not.is.null", JSONObject().put(key, value))
        runOnUiThread { toast("Saved ✓"); body.removeAllViews(); rebuild() }
    } catch (e: Exception) { runOnUiThread { toast("Failed: ${e.message}") } }
}

fun MainActivity.showAgents() = page("Agents") { b -> withSettings(b) { agentsForm(b, it.optJSONArray("agents") ?: JSONArray()) } }

private fun MainActivity.agentsForm(b: LinearLayout, agents: JSONArray) {
    sectionHead(b, "Your agents")
    if (agents.length() == 0) b.addView(label("No agents yet.", 13f, MUTED))
    for (i in 0 until agents.length()) b.addView(label(agents.optString(i), 15f, INK, true).apply { setPadding(0, dp(6), 0, dp(6)) })
    val nm = labeledField(b, "New agent name", false, "")
    b.addView(primaryBtn("Add agent", SaveAgentsAction(nm, agents, this, b)))
}

fun MainActivity.saveAgents(body: LinearLayout, list: JSONArray) = saveSetting(body, "agents", list) { agentsForm(body, list) }

fun MainActivity.showPartners() = page("Partners") { b -> withSettings(b) { partnersForm(b, it.optJSONArray("partners") ?: JSONArray()) } }

private val SHARES = listOf("match" to "Match", "session" to "Session", "abandon" to "Abandon", "tie" to "Tie", "akd" to "AKD")

private fun MainActivity.partnersForm(b: LinearLayout, partners: JSONArray) {
    sectionHead(b, "Partners")
    if (partners.length() == 0) b.addView(label("No partners yet.", 13f, MUTED))
    for (i in 0 until partners.length()) {
        val p = partners.getJSONObject(i)
        b.addView(label(p.optString("name") + " — " + SHARES.joinToString(" · ") { "${it.second} ${cfgStr(p, it.first).ifEmpty { "0" }}%" },
            14f, INK).apply { setPadding(0, dp(6), 0, dp(6)) })
    }
    sectionHead(b, "Add partner")
    val nm = labeledField(b, "Name", false, "")
    val f = SHARES.map { labeledField(b, "${it.second} %", true, "") }
    val st = label("", 13f, NEG)
    b.addView(primaryBtn("Add partner", PartnerSaveAction(nm, st, this, partners, f[0], f[1], f[2], f[3], f[4], b)))
    b.addView(st)
}

fun MainActivity.savePartners(body: LinearLayout, list: JSONArray) = saveSetting(body, "partners", list) { partnersForm(body, list) }

fun MainActivity.showCapital() = page("Capital account") { b ->
    withSettings(b) { s ->
        val nm = labeledField(b, "Capital account name", false, cfgStr(s, "capital_name"))
        val open = labeledField(b, "Opening capital", true, cfgStr(s, "opening_capital"))
        val st = label("", 13f, NEG)
        b.addView(primaryBtn("Save", CapitalSaveAction(st, this, nm, open))); b.addView(st)
    }
}

fun MainActivity.showChangePassword() = page("Change password") { b ->
    val pw = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    val p1 = labeledField(b, "New password", false, "").apply { inputType = pw }
    val p2 = labeledField(b, "Repeat new password", false, "").apply { inputType = pw }
    val st = label("", 13f, NEG)
    b.addView(primaryBtn("Change password", ChangePasswordAction(p1, p2, st, this))); b.addView(st)
}

/* ── new match / session ── */
fun MainActivity.showNewMatch() = page("New match") { b ->
    val t1 = labeledField(b, "Team 1", false, "")
    val t2 = labeledField(b, "Team 2", false, "")
    val type = labeledSpinner(b, "Type", listOf("T20", "ODI", "TEST"), "T20")
    val date = labeledField(b, "Date", false, today())
    val st = label("", 13f, NEG)
    b.addView(primaryBtn("Save match", NewMatchSaveAction(t1, t2, st, this, type, date))); b.addView(st)
}

/** a session of a live match (one without a result) */
fun MainActivity.showNewSession() = page("New session") { b ->
    b.addView(label("Loading…", 13f, MUTED))
    exec.execute {
        val ms = try { Supa.getArray(this, "trading_sessions?select=*&order=trade_date.desc,created_at.desc") } catch (e: Exception) { JSONArray() }
        runOnUiThread {
            b.removeAllViews()
            val ids = ArrayList<String>(); val names = ArrayList<String>()
            for (i in 0 until ms.length()) ms.getJSONObject(i).let {
                if (it.isNull("result") || it.optString("result").trim().isEmpty()) { ids.add(it.optString("id")); names.add(matchLabel(it)) }
            }
            val mp = labeledSpinner(b, "Match", names, "")
            val nm = labeledField(b, "Session name", false, "")
            val ct = labeledSpinner(b, "Commission type", listOf("(none)", "test", "50-50", "40-40", "20-20"), "(none)")
            val dt = labeledField(b, "Date", false, today())
            val st = label("", 13f, NEG)
            b.addView(primaryBtn("Create session", NewSessionSaveAction(mp, ids, st, this, nm, ct, dt))); b.addView(st)
        }
    }
}
