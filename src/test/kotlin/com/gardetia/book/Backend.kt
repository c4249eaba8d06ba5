package com.gardetia.book

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import stubs.OddsStub
import stubs.SupabaseStub

/** The stand-ins for one test, with the app's settings pointed at them. */
class Backend {
    val supa = SupabaseStub()
    val odds = OddsStub()
    val app: Context = RuntimeEnvironment.getApplication()

    init {
        Prefs.set(app, "supa_url", supa.start()); Prefs.set(app, "supa_key", supa.anonKey)
        supa.agentFunction = stubs.AgentFunction(supa)
        val o = odds.start(); Prefs.set(app, "relay_url", o); Prefs.set(app, "firestore_url", o)
        // OddsFetch keeps its config and lists in memory across tests of one JVM
        for (f in listOf("apiKey", "projectId", "scoreProjectId")) setField(f, "")
        setField("mCache", JSONArray()); setField("sCache", JSONObject()); setField("scCache", null)
        for (f in listOf("matchesAt", "sessionsAt", "scoreAt")) setField(f, 0L)
    }

    private fun setField(name: String, v: Any?) {
        OddsFetch::class.java.getDeclaredField(name).apply { isAccessible = true }.set(OddsFetch, v)
    }

    fun user(email: String, password: String) = supa.addUser(email, password)

    /** signs in through the app's own login */
    fun signIn(email: String, password: String) { user(email, password); Supa.login(app, email, password) }

    fun row(table: String, vararg kv: Pair<String, Any?>): JSONObject {
        val r = JSONObject(); for ((k, v) in kv) r.put(k, v ?: JSONObject.NULL)
        return supa.insertRow(table, r)
    }

    fun stop() { supa.stop(); odds.stop() }
}
