/*
 * Wraps HTTP calls to the backend's token and user endpoints, its PostgREST tables and an `agent`
 * function, keeping the access and refresh tokens in Prefs. Each public call reads the current
 * token, sends its request and, if the error looks like an expired JWT, calls refreshToken once
 * and retries once. refreshToken is serialized by a lock and skips the network when another thread
 * has already replaced the token. Every request ends in readResp, which turns any non-2xx status
 * into an HttpException carrying the status and body. Authenticated calls send whatever access
 * token Prefs holds, so login must succeed first.
 */
package com.gardetia.book

import android.content.Context
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Talks to Supabase REST and the `agent` Edge Function. */
object Supa {

    class AuthException(msg: String) : Exception(msg)
    /**
     * Carries the status and raw body so that isJwtExpired and sessionActiveThrottled can look for
     * server error markers in it.
     */
    class HttpException(val code: Int, val body: String) : Exception(body)

    /**
     * Any 401 counts, even one with another cause, and so do bodies with these markers under other
     * statuses; each of these leads to at most one refresh attempt.
     */
    private fun isJwtExpired(e: HttpException): Boolean =
        e.code == 401 ||
        e.body.contains("PGRST303") ||
        e.body.contains("JWT expired") ||
        e.body.contains("JWSError")

    /**
     * Monitor for refreshToken: when several calls hit an expired token together, the ones that
     * wait find the new token and return without another request.
     */
    private val refreshLock = Any()


    @Throws(AuthException::class)
    fun login(c: Context, user: String, pass: String) {
        val u = user.trim()
        // Names without "@" try both login email domains.
        val candidates = if (u.contains("@")) listOf(u)
            else listOf("${u.lowercase(Locale.ROOT)}@books.local", "${u.lowercase(Locale.ROOT)}@agents.local")
        /**
         * Holds the message of the last failed candidate, so when both domains fail the caller
         * sees the agent-domain error.
         */
        var lastErr = "Login failed"
        for (email in candidates) {
            // Only AuthException moves on to the next candidate; an IOException or JSONException
            // from doLoginWith leaves the loop and propagates.
            try {
                doLoginWith(c, email, pass)
                Prefs.set(c, "user", email)
                Prefs.setBool(c, "is_agent", email.endsWith("@agents.local"))
                return
            } catch (e: AuthException) {
                lastErr = e.message ?: "Login failed"
            }
        }
        throw AuthException(lastErr)
    }

    /**
     * Password grant against the token endpoint, sent with only the apikey and no bearer token.
     */
    private fun doLoginWith(c: Context, email: String, pass: String) {
        val url = "${Prefs.url(c)}/auth/v1/token?grant_type=password"
        val body = JSONObject().put("email", email).put("password", pass).toString()
        val resp = try {
            post(url, body, Prefs.key(c))
        } catch (e: HttpException) {
            var msg = ""
            try {
                val j = JSONObject(e.body)
                // Prefers error_description, then msg, then error; a body that is not JSON leaves
                // msg empty, giving "Login failed".
                msg = j.optString("error_description", j.optString("msg", j.optString("error", "")))
            } catch (ex: Exception) {}
            throw AuthException(msg.ifEmpty { "Login failed" })
        }
        val j = JSONObject(resp)
        val access = j.optString("access_token")
        // A 2xx reply with no access token is treated as a failure, and no tokens are stored.
        if (access.isEmpty()) throw AuthException("Login failed")
        Prefs.set(c, "access_token", access)
        // optString gives "" when the field is absent, and refreshToken then returns false at its
        // empty check.
        Prefs.set(c, "refresh_token", j.optString("refresh_token"))
    }

    /**
     * Clears the tokens locally only, with no request to the server; the stored "user" stays.
     */
    fun logout(c: Context) {
        Prefs.set(c, "access_token", "")
        Prefs.set(c, "refresh_token", "")
        Prefs.setBool(c, "is_agent", false)
    }

    @Throws(HttpException::class, IOException::class, JSONException::class)
    fun agentCall(c: Context, body: JSONObject): JSONObject {
        // Snapshot taken before the request so that refreshToken can tell whether another thread
        // has already refreshed.
        val tokenAtCall = Prefs.token(c)
        return try {
            JSONObject(postFn(c, body.toString()))
        } catch (e: HttpException) {
            // The retry happens only once; if it fails, its exception propagates unchanged.
            if (isJwtExpired(e) && refreshToken(c, tokenAtCall)) {
                JSONObject(postFn(c, body.toString()))
            } else {
                throw e
            }
        }
    }

    @Throws(HttpException::class, IOException::class)
    private fun postFn(c: Context, body: String): String {
        val url = "${Prefs.url(c)}/functions/v1/agent"
        // Headers are built on each call from Prefs, so the retry after a refresh sends the new
        // token.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("apikey", Prefs.key(c))
        conn.setRequestProperty("Authorization", "Bearer ${Prefs.token(c)}")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
        return readResp(conn)
    }

    @Throws(HttpException::class, IOException::class, JSONException::class)
    fun changePassword(c: Context, newPass: String) {
        val tokenAtCall = Prefs.token(c)
        // Reads the token anew on each invocation, so the second put uses the refreshed token.
        fun put() {
            val conn = URL("${Prefs.url(c)}/auth/v1/user").openConnection() as HttpURLConnection
            conn.requestMethod = "PUT"
            conn.doOutput = true
            conn.setRequestProperty("apikey", Prefs.key(c))
            conn.setRequestProperty("Authorization", "Bearer ${Prefs.token(c)}")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                it.write(JSONObject().put("password", newPass).toString())
            }
            readResp(conn)
        }
        // Same single refresh-and-retry on an expired token as the other calls.
        try { put() } catch (e: HttpException) { if (isJwtExpired(e) && refreshToken(c, tokenAtCall)) put() else throw e }
    }

    /** @return true if refreshed (token now in Prefs, likely different), false if should stay logged out. */
    private fun refreshToken(c: Context, tokenWhenCalled: String): Boolean {
        synchronized(refreshLock) {
            // Another thread already finished the refresh?
            val current = Prefs.token(c)
            // A non-empty token that differs from the caller's snapshot means the refresh is
            // already done. After logout the token is empty, and the refresh token is empty as
            // well, so the call returns false below.
            if (current.isNotEmpty() && current != tokenWhenCalled) return true
            val rt = Prefs.refresh(c)
            // With no refresh token there is nothing to try, and the caller rethrows its original
            // error.
            if (rt.isEmpty()) return false
            return try {
                val url = "${Prefs.url(c)}/auth/v1/token?grant_type=refresh_token"
                val body = JSONObject().put("refresh_token", rt).toString()
                val resp = post(url, body, Prefs.key(c))
                val j = JSONObject(resp)
                val access = j.optString("access_token")
                // This return leaves both the try block and the synchronized block, and it writes
                // nothing to Prefs.
                if (access.isEmpty()) return false
                Prefs.set(c, "access_token", access)
                // The server's new refresh token replaces the old one; an absent field stores "".
                Prefs.set(c, "refresh_token", j.optString("refresh_token"))
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    /** mobile_until > now, read from the profile. */
    fun mobileEnabled(c: Context): Boolean {
        return try {
            // Reads the first row returned; an empty result, an unparsable timestamp or any
            // exception gives false.
            val arr = getArray(c, "profiles?select=mobile_until&limit=1")
            if (arr.length() == 0) return false
            val raw = arr.getJSONObject(0).optString("mobile_until", "")
            val until = parseTs(raw) ?: return false
            // Compares epoch milliseconds with the device clock, so a wrong device time changes
            // the result.
            until > System.currentTimeMillis()
        } catch (e: Exception) {
            false
        }
    }

    /** Business name from the profile, or "" if unavailable. */
    fun businessName(c: Context): String {
        return try {
            val arr = getArray(c, "profiles?select=business_name&limit=1")
            // A missing row or field gives ""; errors are caught below and also give "".
            if (arr.length() == 0) "" else arr.getJSONObject(0).optString("business_name", "")
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Turns a space separator into ISO "T", then tries forms with an offset, an instant in Z form
     * and a local time read as UTC; returns null if all three fail.
     */
    private fun parseTs(raw: String): Long? {
        val s = raw.trim()
        // The literal text "null" is also rejected, as a JSON null can come through optString that
        // way.
        if (s.isEmpty() || s == "null") return null
        val cand = s.replace(' ', 'T')
        try { return OffsetDateTime.parse(cand).toInstant().toEpochMilli() } catch (e: Exception) {}
        try { return Instant.parse(cand).toEpochMilli() } catch (e: Exception) {}
        try { return LocalDateTime.parse(cand).toInstant(ZoneOffset.UTC).toEpochMilli() } catch (e: Exception) {}
        return null
    }

    @Throws(HttpException::class, IOException::class, JSONException::class)
    fun getArray(c: Context, path: String): JSONArray {
        // Same snapshot, single refresh and single retry as agentCall.
        val tokenAtCall = Prefs.token(c)
        return try {
            JSONArray(getRest(c, path))
        } catch (e: HttpException) {
            if (isJwtExpired(e) && refreshToken(c, tokenAtCall)) {
                JSONArray(getRest(c, path))
            } else {
                throw e
            }
        }
    }

    /** PostgREST insert of one row into [table]; returns the stored rows. */
    @Throws(HttpException::class, IOException::class, JSONException::class)
    fun insert(c: Context, table: String, row: JSONObject): JSONArray = writeRest(c, "POST", table, row)

    /** PostgREST update of the rows that the filter in [pathWithFilter] ("table?col=eq.x") selects. */
    @Throws(HttpException::class, IOException::class, JSONException::class)
    fun update(c: Context, pathWithFilter: String, row: JSONObject): JSONArray = writeRest(c, "PATCH", pathWithFilter, row)

    /** PostgREST delete of the rows that the filter in [pathWithFilter] selects. */
    @Throws(HttpException::class, IOException::class, JSONException::class)
    fun delete(c: Context, pathWithFilter: String): JSONArray = writeRest(c, "DELETE", pathWithFilter, JSONObject())

    /** Same auth, single refresh-and-retry and errors as getArray. */
    private fun writeRest(c: Context, method: String, path: String, row: JSONObject): JSONArray {
        val tokenAtCall = Prefs.token(c)
        val text = try {
            sendRest(c, method, path, row)
        } catch (e: HttpException) {
            if (isJwtExpired(e) && refreshToken(c, tokenAtCall)) sendRest(c, method, path, row) else throw e
        }
        // A blank reply body gives an empty array instead of a JSON parse error.
        return if (text.isBlank()) JSONArray() else JSONArray(text)
    }

    private fun sendRest(c: Context, method: String, path: String, row: JSONObject): String {
        val conn = URL("${Prefs.url(c)}/rest/v1/$path").openConnection() as HttpURLConnection
        try { conn.requestMethod = method } catch (e: java.net.ProtocolException) {
            // the JVM's HttpURLConnection refuses PATCH (Android's sends it); PostgREST honours the override header
            conn.requestMethod = "POST"; conn.setRequestProperty("X-HTTP-Method-Override", method)
        }
        conn.doOutput = true
        conn.setRequestProperty("apikey", Prefs.key(c))
        conn.setRequestProperty("Authorization", "Bearer ${Prefs.token(c)}")
        conn.setRequestProperty("Content-Type", "application/json")
        // Asks PostgREST to return the affected rows, which writeRest parses into the result.
        conn.setRequestProperty("Prefer", "return=representation")
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        // A body is always written, so DELETE sends the empty object "{}".
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(row.toString()) }
        return readResp(conn)
    }

    /**
     * The last token confirmed active and the elapsedRealtime value at which it was confirmed;
     * volatile so each thread sees the latest values.
     */
    @Volatile private var activeToken = ""
    @Volatile private var activeAt = 0L

    /**
     * false only when the auth server says this login's session is gone (another device signed
     * in with the same account); network trouble counts as active. Asked at most every 30 s for
     * the same token.
     */
    fun sessionActiveThrottled(c: Context): Boolean {
        val now = android.os.SystemClock.elapsedRealtime()
        val t = Prefs.token(c)
        // For example, a token confirmed at 100000 ms gives true without a request at 125000 ms
        // but is checked again at 130000 ms. The now >= activeAt test rejects a negative
        // difference.
        if (t == activeToken && now >= activeAt && now - activeAt < 30_000L) return true
        return try {
            try { getUser(c) } catch (e: HttpException) {
                // Only status 401 triggers a refresh here, not the body markers that isJwtExpired
                // checks; a failed refresh rethrows the original error.
                if (e.code == 401 && refreshToken(c, t)) getUser(c) else throw e
            }
            // Stores the token that is current after any refresh, so the next call with that token
            // hits the cache.
            activeToken = Prefs.token(c); activeAt = now
            true
        } catch (e: HttpException) {
            // Only a body containing "session_not_found" counts as a lost session; any other HTTP
            // error counts as active.
            !e.body.contains("session_not_found")
        } catch (e: Exception) { true }
    }

    /**
     * Uses the default GET method, with no body.
     */
    private fun getUser(c: Context): String {
        val conn = URL("${Prefs.url(c)}/auth/v1/user").openConnection() as HttpURLConnection
        conn.setRequestProperty("apikey", Prefs.key(c))
        conn.setRequestProperty("Authorization", "Bearer ${Prefs.token(c)}")
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        return readResp(conn)
    }

    @Throws(HttpException::class, IOException::class)
    private fun getRest(c: Context, path: String): String {
        val conn = URL("${Prefs.url(c)}/rest/v1/$path").openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("apikey", Prefs.key(c))
        conn.setRequestProperty("Authorization", "Bearer ${Prefs.token(c)}")
        conn.setRequestProperty("Accept", "application/json")
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        return readResp(conn)
    }

    @Throws(HttpException::class, IOException::class)
    private fun post(url: String, body: String, apikey: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("apikey", apikey)
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
        return readResp(conn)
    }

    @Throws(HttpException::class, IOException::class)
    private fun readResp(conn: HttpURLConnection): String {
        val code = conn.responseCode
        // errorStream can be null for some failures, and then the text is empty.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        conn.disconnect()
        // The body is read before throwing, so the exception carries the server's error text.
        if (code !in 200..299) throw HttpException(code, text)
        return text
    }
}
