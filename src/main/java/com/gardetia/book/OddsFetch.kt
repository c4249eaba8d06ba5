/*
 * Fetches cricket match odds, per-match over-line session prices and a scorecard summary by
 * posting structured queries to the Firestore REST runQuery endpoint and flattening its typed
 * field values into plain JSON. Each public reader first calls loadCfg, which fills the API key
 * and project ids from memory, then prefs, then the relay, before building a query with andQuery
 * and fieldFilter and sending it through runQuery and readResp. Results sit in volatile per-reader
 * caches stamped with a time and, for sessions and score, the event id they belong to. When net is
 * false, config cannot be loaded or the query throws, the last cached value is returned.
 * pickSessionNames is pure and builds market names of the same form that sessions uses as its
 * keys.
 */
package com.gardetia.book

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads live cricket odds, session lines and score from Firestore via the
 * Firestore REST API. The config (API key + project ids) is fetched from the
 * relay (/cricket/fbconfig) and cached in prefs.
 */
object OddsFetch {
    private const val RELAY = "https://relay.example/odds"
    private const val RKEY  = "RELAY_KEY_PLACEHOLDER"
    private const val FIRESTORE = "https://firestore.googleapis.com"
    // Both addresses are settings (relay_url, firestore_url) whose defaults are the constants.
    @Volatile private var firestore = FIRESTORE

    /**
     * Empty until loadCfg succeeds; once apiKey and projectId are both non-empty, loadCfg skips
     * prefs and the relay entirely.
     */
    @Volatile private var apiKey = ""
    @Volatile private var projectId = ""
    /**
     * Read only by score; falls back to a fixed default name when neither prefs nor the relay
     * supply one.
     */
    @Volatile private var scoreProjectId = ""

    /**
     * Each timestamp is epoch ms of the last non-empty result. sEid and scEid record which event
     * the sessions and score caches hold, so another event's data is never served.
     */
    @Volatile private var mCache: JSONArray = JSONArray(); @Volatile private var matchesAt = 0L
    @Volatile private var sEid = ""; @Volatile private var sCache: JSONObject = JSONObject(); @Volatile private var sessionsAt = 0L
    @Volatile private var scEid = ""; @Volatile private var scCache: JSONObject? = null; @Volatile private var scoreAt = 0L

    private fun loadCfg(c: Context): Boolean {
        // Re-read on every call, so a changed firestore_url takes effect even when credentials are
        // already in memory.
        firestore = Prefs.get(c, "firestore_url", FIRESTORE)
        if (apiKey.isNotEmpty() && projectId.isNotEmpty()) return true
        val pk = Prefs.get(c, "fb_apikey", ""); val pp = Prefs.get(c, "fb_project", ""); val ps = Prefs.get(c, "fb_sproject", "")
        if (pk.isNotEmpty() && pp.isNotEmpty()) {
            // Credentials found in prefs; an empty saved score project falls back to the default.
            apiKey = pk; projectId = pp; scoreProjectId = ps.ifEmpty { "universe-score" }
            return true
        }
        return try {
            val conn = (URL("${Prefs.get(c, "relay_url", RELAY)}/cricket/fbconfig").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; setRequestProperty("x-relay-key", RKEY); connectTimeout = 12000; readTimeout = 12000
            }
            val j = JSONObject(readResp(conn))
            apiKey = j.optString("apiKey"); projectId = j.optString("projectId")
            scoreProjectId = j.optString("scoreProjectId").ifEmpty { "universe-score" }
            // Only a complete key and project pair is persisted, so a partial relay answer is
            // fetched again on the next call.
            if (apiKey.isNotEmpty() && projectId.isNotEmpty()) {
                Prefs.set(c, "fb_apikey", apiKey); Prefs.set(c, "fb_project", projectId); Prefs.set(c, "fb_sproject", scoreProjectId)
            }
            apiKey.isNotEmpty() && projectId.isNotEmpty()
        } catch (e: Exception) { false }
    }

    // ── Firestore REST helpers (structured query → decoded docs) ─────
    private fun runQuery(proj: String, q: JSONObject): List<JSONObject> {
        // proj selects the Firestore project, which lets score query a different project than
        // matches and sessions while sharing one key.
        val url = "$firestore/v1/projects/$proj/databases/(default)/documents:runQuery?key=$apiKey"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
            connectTimeout = 12000; readTimeout = 12000
        }
        // The query is wrapped as structuredQuery; use closes the writer before readResp asks for
        // the response code.
        conn.outputStream.writer(Charsets.UTF_8).use { it.write(JSONObject().put("structuredQuery", q).toString()) }
        val body = readResp(conn)
        // The response is an array of result objects; entries lacking document.fields are skipped.
        val arr = JSONArray(body)
        val out = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.optJSONObject("document")?.optJSONObject("fields")?.let { out.add(decodeFields(it)) }
        }
        return out
    }
    /**
     * Equality filter on a string value, so ids such as "4" are compared as strings.
     */
    private fun fieldFilter(path: String, s: String) = JSONObject().put("fieldFilter", JSONObject().put("field", JSONObject().put("fieldPath", path)).put("op", "EQUAL").put("value", JSONObject().put("stringValue", s)))
    /**
     * No filters gives an unfiltered collection query, one filter is used as is, and two or more
     * are joined in an AND composite filter.
     */
    private fun andQuery(collection: String, vararg filters: JSONObject): JSONObject {
        val sq = JSONObject().put("from", JSONArray().put(JSONObject().put("collectionId", collection)))
        if (filters.size == 1) sq.put("where", filters[0])
        else if (filters.size > 1) {
            val fa = JSONArray(); filters.forEach { fa.put(it) }
            sq.put("where", JSONObject().put("compositeFilter", JSONObject().put("op", "AND").put("filters", fa)))
        }
        return sq
    }
    private fun decodeFields(f: JSONObject): JSONObject {
        val o = JSONObject()
        val it = f.keys()
        while (it.hasNext()) { val k = it.next(); o.put(k, decodeValue(f.getJSONObject(k))) }
        return o
    }
    /**
     * Turns one typed REST value into a plain value. Integers arrive as strings, so
     * {"integerValue":"42"} becomes 42L and an unparsable one 0L. Timestamps stay strings, maps
     * recurse through decodeFields, and any other type becomes NULL.
     */
    private fun decodeValue(v: JSONObject): Any = when {
        v.has("stringValue") -> v.getString("stringValue")
        v.has("integerValue") -> v.getString("integerValue").toLongOrNull() ?: 0L
        v.has("doubleValue") -> v.getDouble("doubleValue")
        v.has("booleanValue") -> v.getBoolean("booleanValue")
        v.has("timestampValue") -> v.getString("timestampValue")
        v.has("nullValue") -> JSONObject.NULL
        v.has("mapValue") -> decodeFields(v.getJSONObject("mapValue").optJSONObject("fields") ?: JSONObject())
        // An arrayValue without a values list decodes to an empty array.
        v.has("arrayValue") -> { val a = JSONArray(); v.getJSONObject("arrayValue").optJSONArray("values")?.let { for (i in 0 until it.length()) a.put(decodeValue(it.getJSONObject(i))) }; a }
        else -> JSONObject.NULL
    }

    // ── Matches (Betfair MATCH_ODDS, cricket) ────────────────────────
    private fun top(side: JSONArray?, key: String): Double {
        if (side == null || side.length() == 0) return 0.0
        return side.optJSONObject(0)?.optDouble(key, 0.0) ?: 0.0
    }
    /**
     * A null runner or a missing price block yields all four fields as 0.0.
     */
    private fun runnerPrices(runner: JSONObject?): JSONObject {
        val p = runner?.optJSONObject("price")
        return JSONObject()
            .put("back", top(p?.optJSONArray("back"), "price")).put("backSz", top(p?.optJSONArray("back"), "size"))
            .put("lay", top(p?.optJSONArray("lay"), "price")).put("laySz", top(p?.optJSONArray("lay"), "size"))
    }
    fun matches(c: Context, net: Boolean = true): JSONArray {
        // A non-empty cache younger than 8 s is served directly; an empty cache always falls
        // through to a fetch.
        if (mCache.length() > 0 && System.currentTimeMillis() - matchesAt < 8000) return mCache
        // Offline mode returns the cache whatever its age, possibly empty.
        if (!net) return mCache
        val out = JSONArray()
        if (!loadCfg(c)) return if (mCache.length() > 0) mCache else out
        val docs = try {
            runQuery(projectId, andQuery("Betfair", fieldFilter("sportId", "4"), fieldFilter("marketType", "MATCH_ODDS")))
        } catch (e: Exception) { return if (mCache.length() > 0) mCache else out }
        val list = ArrayList<JSONObject>()
        for (f in docs) {
            // optString also turns a decoded Long 1 into "1", so the flags match whether stored as
            // strings or integers.
            if (f.optString("isClosed") == "1" || f.optString("isSettlement") == "1" || f.optString("isVoid") == "1") continue
            val names = f.optJSONObject("runnersData") ?: JSONObject()
            val od = f.optJSONObject("oddsData") ?: JSONObject()
            val runners = od.optJSONArray("runners") ?: JSONArray()
            val teams = ArrayList<JSONObject>()
            // Takes the first two runners whose selectionId has a non-empty name in runnersData
            // other than "The Draw"; markets with fewer than two are dropped below.
            for (i in 0 until runners.length()) {
                val r = runners.optJSONObject(i) ?: continue
                val nm = names.optString(r.optString("selectionId"), "")
                if (nm.isEmpty() || nm == "The Draw") continue
                teams.add(r); if (teams.size == 2) break
            }
            if (teams.size < 2) continue
            // exEventId is preferred; marketEventId is the fallback, and markets with neither are
            // skipped.
            val eid = f.optString("exEventId").ifEmpty { f.optString("marketEventId") }
            if (eid.isEmpty()) continue
            val m = JSONObject().put("eventId", eid)
                .put("teamA", names.optString(teams[0].optString("selectionId"), ""))
                .put("teamB", names.optString(teams[1].optString("selectionId"), ""))
                .put("a", runnerPrices(teams[0])).put("b", runnerPrices(teams[1]))
                .put("inPlay", od.optBoolean("inPlay", false)).put("eventTime", f.optString("eventTime"))
            // status shows "In-Play" for live markets, otherwise the raw eventTime.
            m.put("status", if (od.optBoolean("inPlay", false)) "In-Play" else m.optString("eventTime"))
            list.add(m)
        }
        // Live markets come first, then the rest by eventTime compared as strings.
        list.sortWith(compareByDescending<JSONObject> { it.optBoolean("inPlay") }.thenBy { it.optString("eventTime") })
        for (m in list) out.put(m)
        // An empty result never replaces the cache; the previous list is returned instead.
        if (out.length() > 0) { mCache = out; matchesAt = System.currentTimeMillis() }
        return if (out.length() > 0) out else mCache
    }

    // ── Per-match sessions (Fancy Linemarket) ────────────────────────
    fun sessions(c: Context, eid: String, net: Boolean = true): JSONObject {
        // An empty event id returns an empty object and is never cached.
        val res = JSONObject(); if (eid.isEmpty()) return res
        if (eid == sEid && sCache.length() > 0 && System.currentTimeMillis() - sessionsAt < 8000) return sCache
        if (!net) return if (eid == sEid) sCache else res
        if (!loadCfg(c)) return if (eid == sEid) sCache else res
        val docs = try { runQuery(projectId, andQuery("Fancy", fieldFilter("exEventId", eid))) }
                   catch (e: Exception) { return if (eid == sEid) sCache else res }
        for (f in docs) {
            // Keeps Linemarket documents whose name ends in "Over Line", ignoring case.
            if (f.optString("marketType") != "Linemarket") continue
            val nm = f.optString("marketName")
            if (!Regex("Over Line$", RegexOption.IGNORE_CASE).containsMatchIn(nm)) continue
            val od = f.optJSONObject("oddsData") ?: JSONObject()
            val r0 = od.optJSONArray("runners")?.optJSONObject(0)
            val backs = firstPriced(r0?.optJSONObject("price")?.optJSONArray("back"))
            val lays  = firstPriced(r0?.optJSONObject("price")?.optJSONArray("lay"))
            val st = od.optString("status")
            // Open needs a positive back or lay price and a status other than CLOSED or SUSPENDED.
            val open = (backs.optDouble("price", 0.0) > 0 || lays.optDouble("price", 0.0) > 0) && st != "CLOSED" && st != "SUSPENDED"
            // "1st Innings 6 Over Line" gives 6 and title "6 OVER"; 20 gives "LAMBI"; a name
            // without digits before Over gives 0.
            val over = Regex("(\\d+)\\s*Over", RegexOption.IGNORE_CASE).find(nm)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
            // Innings is 2 whenever "2nd" appears anywhere in the name, otherwise 1; the market
            // name is the key.
            res.put(nm, JSONObject().put("title", if (over == 20) "LAMBI" else "$over OVER")
                .put("sub", if (Regex("2nd", RegexOption.IGNORE_CASE).containsMatchIn(nm)) "2nd inns" else "1st inns")
                .put("over", over).put("innings", if (Regex("2nd", RegexOption.IGNORE_CASE).containsMatchIn(nm)) 2 else 1)
                .put("open", open).put("yes", backs.optDouble("price", 0.0)).put("yesSz", backs.optDouble("size", 0.0))
                .put("no", lays.optDouble("price", 0.0)).put("noSz", lays.optDouble("size", 0.0)))
        }
        // Only a non-empty result updates the cache; an empty one is returned as is without
        // touching the cache.
        if (res.length() > 0) { sCache = res; sEid = eid; sessionsAt = System.currentTimeMillis() }
        return res
    }
    /**
     * Skips zero-priced levels; with none priced it returns an empty object, so callers read 0.0.
     */
    private fun firstPriced(a: JSONArray?): JSONObject {
        if (a != null) for (i in 0 until a.length()) { val x = a.optJSONObject(i); if (x != null && x.optDouble("price", 0.0) > 0) return x }
        return JSONObject()
    }

    /** Session name(s) to use for a given innings and overs played. */
    fun pickSessionNames(innings: Int, overs: Double): List<String> {
        // Any innings other than 2 is treated as the first. Example: innings 1, overs 7.3 gives
        // the 10 Over Line and the 20 Over Line; overs 15 or more gives only the 20 Over Line.
        val pfx = if (innings == 2) "2nd Innings" else "1st Innings"
        val lambi = "$pfx 20 Over Line"
        return when {
            overs < 6  -> listOf("$pfx 6 Over Line", lambi)
            overs < 10 -> listOf("$pfx 10 Over Line", lambi)
            overs < 15 -> listOf("$pfx 15 Over Line", lambi)
            else       -> listOf(lambi)
        }
    }

    // ── Scorecard ────────────────────────────────────────────────────
    fun score(c: Context, eid: String, net: Boolean = true): JSONObject? {
        if (eid.isEmpty()) return null
        // Score uses a 6 s window; a null scCache counts as nothing cached.
        if (eid == scEid && scCache != null && System.currentTimeMillis() - scoreAt < 6000) return scCache
        if (!net) return if (eid == scEid) scCache else null
        if (!loadCfg(c)) return if (eid == scEid) scCache else null
        val proj = scoreProjectId.ifEmpty { "universe-score" }
        val docs = try { runQuery(proj, andQuery("cricketScore", fieldFilter("eventId", eid))) }
                   catch (e: Exception) { return if (eid == scEid) scCache else null }
        // The first document that parses wins; if none parse, the cache is left as it was.
        for (f in docs) { val p = parseScore(f); if (p != null) { scCache = p; scEid = eid; scoreAt = System.currentTimeMillis(); return p } }
        return if (eid == scEid) scCache else null
    }
    private fun parseScore(doc: JSONObject): JSONObject? {
        try {
            val slider = doc.optJSONArray("slider") ?: return null
            var s: JSONObject? = null
            // Only the first slider entry whose slider field is "1" is used; without one the
            // document yields null.
            for (i in 0 until slider.length()) { val x = slider.optJSONObject(i) ?: continue; if (x.optString("slider") == "1") { s = x; break } }
            val sc = s?.optJSONObject("score") ?: return null
            val ti = sc.optJSONObject("teamInfo") ?: JSONObject()
            val items = sc.optJSONArray("scoreItems") ?: JSONArray()
            val parts = ArrayList<String>(); var innings = 1; var overs = 0.0
            for (i in 0 until items.length()) {
                val it = items.optJSONObject(i) ?: continue
                val nm = it.optString("teamName")
                // Team names matching teamInfo are replaced by their abbreviations, otherwise the
                // full name stays.
                val abbr = when (nm) { ti.optString("team1Name") -> ti.optString("team1Abbreviation", nm); ti.optString("team2Name") -> ti.optString("team2Abbreviation", nm); else -> nm }
                // Labels are tried in upper case first, then lower case.
                var line = scoreData(it, "SCORE"); if (line.isEmpty()) line = scoreData(it, "score")
                var ov = scoreData(it, "OVS"); if (ov.isEmpty()) ov = scoreData(it, "overs")
                // Text after a slash is dropped, so "17.2/20" gives "17.2".
                val ovStr = ov.split("/")[0]
                val isBat = scoreData(it, "bat-ball") == "bat"
                // Produces parts like "IND 145/3 (17.2)". Overs come from the batting item, and a
                // later batting item overwrites an earlier one.
                if (line.isNotEmpty()) { parts.add("$abbr $line${if (ovStr.isNotEmpty()) " ($ovStr)" else ""}"); if (isBat && ovStr.isNotEmpty()) overs = ovStr.toDoubleOrNull() ?: overs }
            }
            var status = sc.optString("statusCommentry", ""); var lb = ""
            // A trailing "Last 6 balls" section is split off the status and shown separately in
            // l2.
            val m = Regex("Last 6 balls\\s*:?(.*)$", RegexOption.IGNORE_CASE).find(status)
            if (m != null) { lb = m.groupValues[1].trim(); status = status.substring(0, m.range.first).trimEnd('.', ' ') }
            // Chase wording in the status marks the second innings; otherwise innings stays 1.
            if (Regex("need|target|require|to win|chasing", RegexOption.IGNORE_CASE).containsMatchIn(status)) innings = 2
            val l1 = parts.joinToString(" · ")
            val l2 = (status + if (lb.isNotEmpty()) "  ·  Last 6: $lb" else "").trim()
            // Without any score line the document counts as unparsed, even if a status exists.
            if (l1.isEmpty()) return null
            return JSONObject().put("l1", l1).put("l2", l2).put("innings", innings).put("overs", overs)
        } catch (e: Exception) { return null }
    }
    private fun scoreData(item: JSONObject, name: String): String {
        val a = item.optJSONArray("scoreData") ?: return ""
        // An entry matches on either displayText or iconName; the first match's value is returned.
        for (i in 0 until a.length()) { val d = a.optJSONObject(i) ?: continue; if (d.optString("displayText") == name || d.optString("iconName") == name) return d.optString("value") }
        return ""
    }

    private fun readResp(conn: HttpURLConnection): String {
        val code = conn.responseCode
        // A missing error stream yields an empty body rather than an exception.
        val body = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        conn.disconnect()
        // Non-2xx codes throw after the body is read and the connection closed; every caller
        // catches and falls back to its cache.
        if (code !in 200..299) throw RuntimeException("HTTP $code")
        return body
    }
}
