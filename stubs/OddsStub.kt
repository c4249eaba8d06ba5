// Stand-in for the odds relay (/cricket/fbconfig) and the Firestore REST runQuery endpoint that
// OddsFetch reads, used when the app runs on this machine under Robolectric. Documents are kept
// as plain JSON and encoded as Firestore typed values on the way out.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class OddsStub(
    val relayKey: String = "RELAY_KEY_PLACEHOLDER",
    var apiKey: String = "stub-firebase-key",
    var projectId: String = "stub-odds",
    var scoreProjectId: String = "stub-score",
) {
    /** "project/collection" -> (document id -> plain JSON document), in insertion order. */
    private val docs = LinkedHashMap<String, LinkedHashMap<String, JSONObject>>()
    private var server: HttpServer? = null

    /** Same base URL serves both the relay (relay_url) and Firestore (firestore_url). */
    @Synchronized fun start(): String {
        val s = server ?: startServer { ex -> synchronized(this) { handle(ex) } }.also { server = it }
        return "http://127.0.0.1:${s.address.port}"
    }

    // the server is stopped outside the lock, so a request being handled can finish
    fun stop() { synchronized(this) { server.also { server = null } }?.stop(0) }

    @Synchronized fun put(project: String, collection: String, id: String, doc: JSONObject) {
        docs.getOrPut("$project/$collection") { LinkedHashMap() }[id] = doc
    }

    /** fs = {apiKey?, projectId?, scoreProjectId?, documents: {project: {collection: {id: doc}}}}. */
    @Synchronized fun load(fs: JSONObject) {
        apiKey = fs.optString("apiKey", apiKey); projectId = fs.optString("projectId", projectId)
        scoreProjectId = fs.optString("scoreProjectId", scoreProjectId)
        val all = fs.optJSONObject("documents") ?: JSONObject()
        for (p in all.keys()) { val cs = all.getJSONObject(p); for (c in cs.keys()) { val ds = cs.getJSONObject(c); for (id in ds.keys()) put(p, c, id, ds.getJSONObject(id)) } }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val run = Regex("/v1/projects/([^/]+)/databases/\\(default\\)/documents:runQuery$").find(ex.requestURI.path)
        when {
            path.endsWith("/cricket/fbconfig") && ex.requestMethod == "GET" -> {
                if (ex.requestHeaders.getFirst("x-relay-key") != relayKey) throw HttpError(401, JSONObject().put("error", "bad relay key"))
                ex.reply(200, JSONObject().put("apiKey", apiKey).put("projectId", projectId).put("scoreProjectId", scoreProjectId))
            }
            run != null && ex.requestMethod == "POST" -> {
                val key = queryPairs(ex.requestURI.rawQuery).firstOrNull { it.first == "key" }?.second
                if (key != apiKey) throw HttpError(400, JSONObject().put("error", JSONObject().put("code", 400)
                    .put("message", "API key not valid. Please pass a valid API key.").put("status", "INVALID_ARGUMENT")))
                ex.reply(200, runQuery(run.groupValues[1], JSONObject(ex.bodyText()).getJSONObject("structuredQuery")))
            }
            else -> throw HttpError(404, JSONObject().put("error", "no route for ${ex.requestMethod} $path"))
        }
    }

    /** Evaluates from/where over the stored documents of that project and collection. */
    private fun runQuery(project: String, sq: JSONObject): JSONArray {
        val coll = sq.getJSONArray("from").getJSONObject(0).getString("collectionId")
        val where = sq.optJSONObject("where")
        val readTime = Instant.now().toString()
        val out = JSONArray()
        for ((id, d) in docs["$project/$coll"] ?: emptyMap<String, JSONObject>()) {
            if (where != null && !test(d, where)) continue
            out.put(JSONObject().put("readTime", readTime).put("document", JSONObject()
                .put("name", "projects/$project/databases/(default)/documents/$coll/$id")
                .put("fields", encode(d).getJSONObject("mapValue").getJSONObject("fields"))
                .put("createTime", readTime).put("updateTime", readTime)))
        }
        // Firestore answers a query without matches with a single readTime entry.
        if (out.length() == 0) out.put(JSONObject().put("readTime", readTime))
        return out
    }

    /** fieldFilter with op EQUAL, or compositeFilter AND of such filters — what OddsFetch sends. */
    private fun test(d: JSONObject, f: JSONObject): Boolean {
        f.optJSONObject("compositeFilter")?.let { c ->
            val fs = c.getJSONArray("filters")
            if (c.optString("op") != "AND") throw HttpError(400, JSONObject().put("error", "unsupported composite op"))
            return (0 until fs.length()).all { test(d, fs.getJSONObject(it)) }
        }
        val ff = f.getJSONObject("fieldFilter")
        if (ff.getString("op") != "EQUAL") throw HttpError(400, JSONObject().put("error", "unsupported op ${ff.getString("op")}"))
        val v = field(d, ff.getJSONObject("field").getString("fieldPath")) ?: return false
        return same(v, decode(ff.getJSONObject("value")))
    }

    /** Dotted path lookup through nested maps; null when absent. */
    private fun field(d: JSONObject, path: String): Any? {
        var cur: Any? = d
        for (seg in path.split(".")) cur = (cur as? JSONObject)?.opt(seg.trim('`')) ?: return null
        return cur
    }

    /** Firestore equality holds within a type only (integers and doubles are both numbers): "4" != 4. */
    private fun same(a: Any, b: Any): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a.javaClass == b.javaClass && encode(a).toString() == encode(b).toString()

    private fun encode(v: Any?): JSONObject = when (v) {
        null, JSONObject.NULL -> JSONObject().put("nullValue", JSONObject.NULL)
        is String -> JSONObject().put("stringValue", v)
        is Boolean -> JSONObject().put("booleanValue", v)
        is Int, is Long, is Short, is Byte -> JSONObject().put("integerValue", v.toString())
        is Number -> JSONObject().put("doubleValue", v.toDouble())
        is JSONObject -> { val f = JSONObject(); for (k in v.keys()) f.put(k, encode(v.opt(k))); JSONObject().put("mapValue", JSONObject().put("fields", f)) }
        is JSONArray -> JSONObject().put("arrayValue", JSONObject().put("values", JSONArray((0 until v.length()).map { encode(v.opt(it)) })))
        else -> JSONObject().put("stringValue", v.toString())
    }

    private fun decode(v: JSONObject): Any = when {
        v.has("stringValue") -> v.getString("stringValue")
        v.has("integerValue") -> v.getString("integerValue").toLong()
        v.has("doubleValue") -> v.getDouble("doubleValue")
        v.has("booleanValue") -> v.getBoolean("booleanValue")
        v.has("mapValue") -> { val f = v.getJSONObject("mapValue").optJSONObject("fields") ?: JSONObject(); val o = JSONObject(); for (k in f.keys()) o.put(k, decode(f.getJSONObject(k))); o }
        v.has("arrayValue") -> { val a = v.getJSONObject("arrayValue").optJSONArray("values") ?: JSONArray(); JSONArray((0 until a.length()).map { decode(a.getJSONObject(it)) }) }
        else -> JSONObject.NULL
    }
}
