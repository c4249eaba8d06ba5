// Stand-in for Supabase's auth (GoTrue), PostgREST and Edge Functions endpoints, used when the app
// runs on this machine under Robolectric. Everything lives in memory; every answer is computed
// from the stored users, sessions and rows.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** An error answer: a handler throws it and the dispatcher sends [code] with [body]. */
class HttpError(val code: Int, val body: JSONObject) : Exception(body.toString())

/** Shared HTTP plumbing for both stubs. */
internal fun HttpExchange.reply(code: Int, body: Any?) {
    val bytes = (body?.toString() ?: "").toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
}

internal fun HttpExchange.bodyText(): String = requestBody.use { it.readBytes().toString(Charsets.UTF_8) }

/** Query string as ordered (name, value) pairs, both URL-decoded. */
internal fun queryPairs(raw: String?): List<Pair<String, String>> =
    (raw ?: "").split("&").filter { it.isNotEmpty() }.map {
        val i = it.indexOf('=')
        val k = if (i < 0) it else it.substring(0, i)
        val v = if (i < 0) "" else it.substring(i + 1)
        Pair(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"))
    }

internal fun startServer(handle: (HttpExchange) -> Unit): HttpServer {
    val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    s.createContext("/") { ex ->
        try { handle(ex) } catch (e: HttpError) { ex.reply(e.code, e.body) } catch (e: Exception) {
            ex.reply(500, JSONObject().put("message", e.toString()))
        }
    }
    s.start()
    return s
}

class SupabaseStub(val anonKey: String = ANON_KEY) {
    companion object { const val ANON_KEY = "stub-anon-key" }

    /** Users by lower-case email: {id, email, password, ...extra}. The object is live. */
    private val users = LinkedHashMap<String, JSONObject>()
    private val activeSession = HashMap<String, String>()   // user id -> its one active session id
    private val sessionUser = HashMap<String, String>()     // session id -> user id
    private val accessTokens = HashMap<String, String>()    // access token -> session id
    private val refreshTokens = HashMap<String, String>()   // refresh token -> session id
    private val tables = HashMap<String, MutableList<JSONObject>>()
    private var lastCreated = 0L
    private var server: HttpServer? = null

    /** Column defaults applied on insert, as a database would (these tables have a `deleted` column). */
    val defaults = mutableMapOf(
        "trading_entries" to JSONObject().put("deleted", false),
        "session_bets" to JSONObject().put("deleted", false),
        "party_ledger" to JSONObject().put("deleted", false),
    )

    /** The `agent` Edge Function: gets the caller's email and the request body, returns the answer. */
    var agentFunction: ((callerEmail: String, body: JSONObject) -> JSONObject)? = null

    @Synchronized fun start(): String {
        val s = server ?: startServer { ex -> synchronized(this) { handle(ex) } }.also { server = it }
        return "http://127.0.0.1:${s.address.port}"
    }

    // the server is stopped outside the lock, so a request being handled can finish
    fun stop() { synchronized(this) { server.also { server = null } }?.stop(0) }

    // ── seeding and inspection ──────────────────────────────────────
    @Synchronized fun addUser(email: String, password: String, extra: JSONObject = JSONObject()): JSONObject {
        val u = JSONObject(extra.toString()).put("email", email.trim().lowercase()).put("password", password)
        if (!u.has("id")) u.put("id", UUID.randomUUID().toString())
        users[email.trim().lowercase()] = u
        return u
    }

    /** The stored user (live object, so fields such as must_change_pw can be changed), or null. */
    @Synchronized fun user(email: String): JSONObject? = users[email.trim().lowercase()]

    /** The live row list of [name]; callers that mutate it from another thread should lock on this stub. */
    @Synchronized fun table(name: String): MutableList<JSONObject> = tables.getOrPut(name) { ArrayList() }

    @Synchronized fun rows(name: String): List<JSONObject> = table(name).map { JSONObject(it.toString()) }

    @Synchronized fun insertRow(name: String, row: JSONObject): JSONObject = insert(name, JSONArray().put(row)).getJSONObject(0)

    /** Makes every access token unknown (as if expired); refresh tokens keep working. */
    @Synchronized fun expireTokens() = accessTokens.clear()

    /** seed = {"users":[{email,password,...extra}], "tables":{name:[rows]}}; other keys are ignored. */
    @Synchronized fun load(seed: JSONObject) {
        val us = seed.optJSONArray("users") ?: JSONArray()
        for (i in 0 until us.length()) {
            val u = us.getJSONObject(i)
            val extra = JSONObject(u.toString()); extra.remove("email"); extra.remove("password")
            addUser(u.getString("email"), u.getString("password"), extra)
        }
        val ts = seed.optJSONObject("tables") ?: JSONObject()
        for (name in ts.keys()) { val arr = ts.getJSONArray(name); for (i in 0 until arr.length()) insertRow(name, arr.getJSONObject(i)) }
    }

    // ── dispatch ────────────────────────────────────────────────────
    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("apikey") != anonKey) throw HttpError(401, JSONObject().put("message", "Invalid API key"))
        val path = ex.requestURI.rawPath
        val q = queryPairs(ex.requestURI.rawQuery)
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override")?.uppercase() ?: ex.requestMethod
        when {
            path == "/auth/v1/token" && method == "POST" -> ex.reply(200, token(q.firstOrNull { it.first == "grant_type" }?.second, JSONObject(ex.bodyText())))
            path == "/auth/v1/user" && method == "GET" -> ex.reply(200, publicUser(activeUser(ex)))
            path == "/auth/v1/user" && method == "PUT" -> {
                val u = activeUser(ex); val b = JSONObject(ex.bodyText())
                if (b.has("password")) u.put("password", b.getString("password"))
                ex.reply(200, publicUser(u))
            }
            path.startsWith("/rest/v1/") -> { if (method != "GET") caller(ex); ex.reply(if (method == "POST") 201 else 200, rest(method, path.removePrefix("/rest/v1/"), q, ex)) }
            path == "/functions/v1/agent" && method == "POST" -> {
                val u = caller(ex)
                val fn = agentFunction ?: throw HttpError(404, JSONObject().put("message", "Function not found"))
                ex.reply(200, fn(u.getString("email"), JSONObject(ex.bodyText().ifBlank { "{}" })))
            }
            else -> throw HttpError(404, JSONObject().put("message", "no route for $method $path"))
        }
    }

    private fun publicUser(u: JSONObject): JSONObject {
        val meta = JSONObject(u.toString()); meta.remove("id"); meta.remove("email"); meta.remove("password")
        return JSONObject().put("id", u.getString("id")).put("email", u.getString("email")).put("user_metadata", meta)
    }

    // ── auth ────────────────────────────────────────────────────────
    private fun grantError(msg: String) = HttpError(400, JSONObject().put("error", "invalid_grant").put("error_description", msg))

    private fun issue(sessionId: String, u: JSONObject): JSONObject {
        val access = UUID.randomUUID().toString(); val refresh = UUID.randomUUID().toString()
        accessTokens[access] = sessionId; refreshTokens[refresh] = sessionId
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer")
            .put("expires_in", 3600).put("expires_at", Instant.now().epochSecond + 3600).put("user", publicUser(u))
    }

    private fun token(grant: String?, b: JSONObject): JSONObject = when (grant) {
        "password" -> {
            val u = users[b.optString("email").trim().lowercase()]
            if (u == null || u.getString("password") != b.optString("password")) throw grantError("Invalid login credentials")
            // A new login replaces the user's active session: the earlier one becomes inactive.
            val sid = UUID.randomUUID().toString()
            sessionUser[sid] = u.getString("id"); activeSession[u.getString("id")] = sid
            issue(sid, u)
        }
        "refresh_token" -> {
            val sid = refreshTokens.remove(b.optString("refresh_token")) ?: throw grantError("Invalid Refresh Token: Refresh Token Not Found")
            val uid = sessionUser[sid]
            if (uid == null || activeSession[uid] != sid) throw grantError("Invalid Refresh Token: Refresh Token Not Found")
            issue(sid, users.values.first { it.getString("id") == uid })
        }
        else -> throw HttpError(400, JSONObject().put("error", "unsupported_grant_type").put("error_description", "unsupported grant_type $grant"))
    }

    /** The user behind the bearer token; an unknown (or expired) token is a PostgREST-style 401. */
    private fun caller(ex: HttpExchange): JSONObject {
        val tok = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: ""
        val uid = accessTokens[tok]?.let { sessionUser[it] }
        return users.values.firstOrNull { it.getString("id") == uid }
            ?: throw HttpError(401, JSONObject().put("message", "JWT expired").put("code", "PGRST303"))
    }

    /** Like [caller], but the token's session must still be the user's active one (auth endpoints). */
    private fun activeUser(ex: HttpExchange): JSONObject {
        val u = caller(ex)
        val tok = ex.requestHeaders.getFirst("Authorization")!!.removePrefix("Bearer ").trim()
        if (activeSession[u.getString("id")] != accessTokens[tok]) throw HttpError(403, JSONObject().put("code", 403)
            .put("error_code", "session_not_found").put("msg", "Session from session_id claim in JWT does not exist"))
        return u
    }

    // ── PostgREST subset ────────────────────────────────────────────
    private fun rest(method: String, table: String, q: List<Pair<String, String>>, ex: HttpExchange): JSONArray {
        val filters = q.filter { it.first !in setOf("select", "order", "limit") }
        return when (method) {
            "GET" -> {
                // app_version is readable without signing in (the update check runs before sign-in)
                val me = if (table == "app_version") JSONObject() else caller(ex)
                var list: List<JSONObject> = if (table == "party_balances") partyBalances() else table(table)
                // Profiles are per user: the caller sees only the row that names its user_id or email.
                if (table == "profiles") list = list.filter { it.optString("user_id") == me.getString("id") || it.optString("email").equals(me.getString("email"), true) }
                list = list.filter { r -> filters.all { matches(r, it.first, it.second) } }
                val order = q.firstOrNull { it.first == "order" }?.second
                if (order != null) list = list.sortedWith(orderComparator(order))
                val limit = q.firstOrNull { it.first == "limit" }?.second?.toInt() ?: Int.MAX_VALUE
                val cols = q.firstOrNull { it.first == "select" }?.second ?: "*"
                JSONArray(list.take(limit).map { project(it, cols) })
            }
            "POST" -> {
                if (table == "party_balances") throw HttpError(405, JSONObject().put("message", "cannot insert into view party_balances"))
                val b = ex.bodyText().trim()
                insert(table, if (b.startsWith("[")) JSONArray(b) else JSONArray().put(JSONObject(b)))
            }
            "PATCH" -> {
                val patch = JSONObject(ex.bodyText())
                val hit = table(table).filter { r -> filters.all { matches(r, it.first, it.second) } }
                if (table == "parties" && patch.has("name")) hit.forEach { checkUniqueName(patch.getString("name"), it) }
                for (r in hit) for (k in patch.keys()) r.put(k, patch.get(k))
                JSONArray(hit.map { JSONObject(it.toString()) })
            }
            "DELETE" -> {
                val hit = table(table).filter { r -> filters.all { matches(r, it.first, it.second) } }
                table(table).removeAll(hit)
                JSONArray(hit.map { JSONObject(it.toString()) })
            }
            else -> throw HttpError(405, JSONObject().put("message", "method $method not supported"))
        }
    }

    private fun insert(table: String, arr: JSONArray): JSONArray {
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val r = JSONObject(arr.getJSONObject(i).toString())
            defaults[table]?.let { d -> for (k in d.keys()) if (!r.has(k)) r.put(k, d.get(k)) }
            if (!r.has("id")) r.put("id", UUID.randomUUID().toString())
            if (!r.has("created_at")) r.put("created_at", nextCreatedAt())
            if (table == "parties") checkUniqueName(r.optString("name"), null)
            table(table).add(r); out.put(JSONObject(r.toString()))
        }
        return out
    }

    /** Table parties has a unique name, compared trimmed and case-insensitively. */
    private fun checkUniqueName(name: String, self: JSONObject?) {
        val n = name.trim().lowercase()
        if (table("parties").any { it !== self && it.optString("name").trim().lowercase() == n })
            throw HttpError(409, JSONObject().put("code", "23505").put("details", "Key (name)=($name) already exists.")
                .put("message", "duplicate key value violates unique constraint \"parties_name_key\""))
    }

    /** ISO-8601 UTC with millis, strictly increasing so created_at orders rows by insertion. */
    private fun nextCreatedAt(): String {
        lastCreated = maxOf(System.currentTimeMillis(), lastCreated + 1)
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(lastCreated))
    }

    /**
     * The party_balances view, computed on every read: one row {id, name, opening_balance, balance}
     * per party, where balance = opening_balance + Σ ledger amounts of that party (matched by
     * party_id, else by trimmed case-insensitive party_name), "received" counting positive and every
     * other type negative, rows with deleted=true skipped. Positive means "dena", as the app shows it.
     */
    private fun partyBalances(): List<JSONObject> = table("parties").map { p ->
        val name = p.optString("name").trim().lowercase()
        var bal = p.optDouble("opening_balance", 0.0).let { if (it.isNaN()) 0.0 else it }
        for (l in table("party_ledger")) {
            if (l.optBoolean("deleted", false)) continue
            val mine = if (l.has("party_id")) l.optString("party_id") == p.optString("id") else l.optString("party_name").trim().lowercase() == name
            if (!mine) continue
            val amt = l.optDouble("amount", 0.0).let { if (it.isNaN()) 0.0 else it }
            bal += if (l.optString("type").equals("received", true)) amt else -amt
        }
        JSONObject().put("id", p.optString("id")).put("name", p.optString("name"))
            .put("opening_balance", p.opt("opening_balance") ?: 0).put("balance", Math.round(bal * 100.0) / 100.0)
    }

    private fun project(r: JSONObject, cols: String): JSONObject {
        if (cols.trim() == "*") return JSONObject(r.toString())
        val o = JSONObject()
        for (c in cols.split(",").map { it.trim() }) if (r.has(c)) o.put(c, r.get(c)) // never-set columns are left out
        return o
    }

    /** One PostgREST filter as the app sends them: `col=eq.v`, `col=ilike.*v*`, `col=is.null`, each optionally `not.`. */
    private fun matches(r: JSONObject, col: String, expr: String): Boolean {
        if (expr.startsWith("not.")) return !matches(r, col, expr.removePrefix("not."))
        val op = expr.substringBefore('.'); val arg = expr.substringAfter('.', "")
        val v = r.opt(col).takeIf { it != null && it != JSONObject.NULL }
        return when (op) {
            "eq" -> v != null && compare(v, arg) == 0
            "ilike" -> v != null && Regex(arg.split('*', '%').joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE).matches(v.toString())
            "is" -> if (arg == "null") v == null else v?.toString() == arg
            else -> throw HttpError(400, JSONObject().put("code", "PGRST100").put("message", "unsupported operator $op"))
        }
    }

    /** Numbers compare numerically (also against numeric text), everything else as text. */
    private fun compare(a: Any, b: Any): Int {
        val x = (a as? Number)?.toDouble() ?: if (b is Number) a.toString().toDoubleOrNull() else null
        val y = (b as? Number)?.toDouble() ?: if (a is Number) b.toString().toDoubleOrNull() else null
        return if (x != null && y != null) x.compareTo(y) else a.toString().compareTo(b.toString())
    }

    /** `order=a.desc,b` — asc by default; nulls sort as the largest value, as in Postgres. */
    private fun orderComparator(order: String): Comparator<JSONObject> {
        val keys = order.split(",").map { it.trim().split(".") }
        return Comparator { r1, r2 ->
            for (k in keys) {
                val a = r1.opt(k[0]).takeIf { it != JSONObject.NULL }; val b = r2.opt(k[0]).takeIf { it != JSONObject.NULL }
                var c = if (a == null && b == null) 0 else if (a == null) 1 else if (b == null) -1 else compare(a, b)
                if (k.getOrNull(1) == "desc") c = -c
                if (c != 0) return@Comparator c
            }
            0
        }
    }
}

/** Starts both stubs from one seed file (see stubs/seed.json). */
object Seed {
    fun start(seedPath: String): Pair<SupabaseStub, OddsStub> {
        val seed = JSONObject(File(seedPath).readText())
        val supa = SupabaseStub().apply { load(seed) }
        supa.agentFunction = AgentFunction(supa)
        val odds = OddsStub().apply { load(seed.optJSONObject("firestore") ?: JSONObject()) }
        supa.start(); odds.start()
        return Pair(supa, odds)
    }

    /** Runs both stubs until killed: `Seed [seed.json]` prints their base URLs and the anon key. */
    @JvmStatic fun main(args: Array<String>) {
        val (supa, odds) = start(args.getOrElse(0) { "stubs/seed.json" })
        println("supabase ${supa.start()} apikey ${supa.anonKey}")
        println("odds ${odds.start()}")
        Thread.currentThread().join()
    }
}
