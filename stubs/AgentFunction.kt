// Stand-in for the Supabase Edge Function `agent` (POST /functions/v1/agent): every answer is
// computed from the stand-in's stored users and rows. Register it with
// `supa.agentFunction = AgentFunction(supa)`.
package stubs

import com.gardetia.book.Calc
import com.gardetia.book.Settle
import org.json.JSONArray
import org.json.JSONObject

class AgentFunction(private val supa: SupabaseStub) : (String, JSONObject) -> JSONObject {

    override fun invoke(email: String, body: JSONObject): JSONObject {
        val me = supa.user(email) ?: JSONObject()
        // The stand-in's choice: an agent login's agent name is the user's `name` field, else the
        // part of the email before "@" (ravi@agents.local -> ravi), compared trimmed, any case.
        val agent = me.optString("name").trim().ifEmpty { email.substringBefore("@") }.lowercase()
        return when (body.optString("action")) {
            "me" -> JSONObject().put("business_name", supa.table("profiles")
                .firstOrNull { it.optString("email").endsWith("@books.local", true) }?.optString("business_name") ?: "")
                .put("must_change_pw", me.optBoolean("must_change_pw", false))
            "clear_must_change" -> { me.put("must_change_pw", false); JSONObject().put("ok", true) }
            "matches" -> {
                // Live (result blank) matches with a trade of one of this agent's clients, newest
                // first as the book page lists them.
                val names = clients(agent, "match").keys
                val ids = live(supa.table("trading_entries")).filter { it.optString("party_name").trim().lowercase() in names }
                    .map { it.optString("session_id") }.toSet()
                val ms = supa.table("trading_sessions").filter { it.optString("id") in ids && !declared(it) }
                    .sortedWith(compareByDescending<JSONObject> { it.optString("trade_date") }.thenByDescending { it.optString("created_at") })
                JSONObject().put("matches", JSONArray(ms.map { JSONObject().put("id", it.optString("id"))
                    .put("name", nameOf(it)).put("teams", JSONArray(teamsOf(it))).put("declared", declared(it)) }))
            }
            "sessions" -> JSONObject().put("sessions", JSONArray(supa.table("match_sessions")
                .filter { it.optString("match_id") == body.optString("match_id") }.sortedByDescending { it.optString("created_at") }
                .map { JSONObject().put("id", it.optString("id")).put("name", it.optString("name")).put("declared", declared(it)) }))
            "agent_book" -> if (body.optString("scope") == "session") sessionBook(agent, body) else matchBook(agent, body.optString("session_id"))
            else -> JSONObject().put("error", "unknown action")
        }
    }

    /**
     * This agent's clients: lower-case party name -> the agent's [kind] ("match" or "session")
     * percentage, from config.agent when it names someone, else config.agents (as Calc/Settle read them).
     */
    private fun clients(agent: String, kind: String): LinkedHashMap<String, Double> {
        val out = LinkedHashMap<String, Double>()
        for (p in supa.table("parties")) {
            val cfg = p.optJSONObject("config") ?: continue
            val one = cfg.optJSONObject("agent")
            val ags = if (one != null && one.optString("name").trim().isNotEmpty()) listOf(one)
                else cfg.optJSONArray("agents")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
            ags.firstOrNull { it.optString("name").trim().lowercase() == agent }
                ?.let { out[p.optString("name").trim().lowercase()] = it.optDouble(kind, 0.0) }
        }
        return out
    }

    /**
     * Each client's per-team totals are Calc.gt of its trades. The combined share on a team is what
     * Settle.matchPostings posts to this agent if that team wins (the part Calc.gtTrue takes off the
     * owner's net), so it keeps the book's sign.
     */
    private fun matchBook(agent: String, id: String): JSONObject {
        val m = supa.table("trading_sessions").firstOrNull { it.optString("id") == id } ?: return JSONObject().put("error", "match not found")
        val teams = teamsOf(m)
        val trades = live(supa.table("trading_entries")).filter { it.optString("session_id") == id }
        val cfg = cfgByName()
        val combined = DoubleArray(teams.size)
        val per = JSONArray()
        for ((party, pct) in clients(agent, "match")) {
            val mine = trades.filter { it.optString("party_name").trim().lowercase() == party }
            if (mine.isEmpty()) continue
            val totals = Calc.gt(teams, JSONArray(mine))
            for (k in teams.indices) combined[k] += postedTo(agent, Settle.matchPostings(JSONArray(mine), teams[k], cfg, JSONArray()))
            per.put(JSONObject().put("party", mine[0].optString("party_name").trim()).put("pct", pct).put("totals", JSONArray(totals.map(::r2))))
        }
        return JSONObject().put("name", nameOf(m)).put("teams", JSONArray(teams)).put("declared", declared(m))
            .put("combined", JSONArray(combined.map(::r2))).put("perClient", per)
    }

    /**
     * Runs start..start+count-1; each client's nets are Calc.np of its bets. The combined share at a
     * run is what Settle.sessionPostings posts to this agent there.
     */
    private fun sessionBook(agent: String, body: JSONObject): JSONObject {
        val id = body.optString("session_id")
        val s = supa.table("match_sessions").firstOrNull { it.optString("id") == id } ?: return JSONObject().put("error", "session not found")
        val runs = (0 until body.optInt("count", 11)).map { body.optInt("start", 1) + it }
        val bets = live(supa.table("session_bets")).filter { it.optString("session_id") == id }
        val cfg = cfgByName(); val ck = s.optString("commission_type").lowercase()
        val combined = DoubleArray(runs.size)
        val per = JSONArray()
        for ((party, pct) in clients(agent, "session")) {
            val mine = bets.filter { it.optString("party_name").trim().lowercase() == party }
            if (mine.isEmpty()) continue
            val nps = runs.map { Calc.np(JSONArray(mine), it) }
            runs.forEachIndexed { i, r -> combined[i] += postedTo(agent, Settle.sessionPostings(JSONArray(mine), r, cfg, ck, JSONArray())) }
            per.put(JSONObject().put("party", mine[0].optString("party_name").trim()).put("pct", pct).put("nps", JSONArray(nps.map(::r2))))
        }
        return JSONObject().put("name", s.optString("name")).put("runs", JSONArray(runs))
            .put("combined", JSONArray(combined.map(::r2))).put("perClient", per)
    }

    /** Each party's config by its trimmed, lower-cased name (a later row wins, as in Calc.gtTrue). */
    private fun cfgByName() = supa.table("parties").associate { it.optString("name").trim().lowercase() to (it.optJSONObject("config") ?: JSONObject()) }

    /** The postings' amount for this agent (partners come after the agents, so none are passed). */
    private fun postedTo(agent: String, p: Settle.Postings) = p.post.filterKeys { it.lowercase() == agent }.values.sum()

    private fun live(rows: List<JSONObject>) = rows.filter { !it.optBoolean("deleted", false) }
    private fun declared(r: JSONObject) = r.optString("result").trim().isNotEmpty()
    private fun r2(x: Double) = Math.round(x * 100.0) / 100.0

    /** The teams array, else team1/team2 (as the app's widgets read a match). */
    private fun teamsOf(m: JSONObject): List<String> {
        val a = m.optJSONArray("teams")
        val t = (0 until (a?.length() ?: 0)).map { a!!.optString(it).trim() }.filter { it.isNotEmpty() }
        return t.ifEmpty { listOf(m.optString("team1"), m.optString("team2")) }
    }

    private fun nameOf(m: JSONObject) = m.optString("name").trim().ifEmpty { m.optString("team1") + " v " + m.optString("team2") }
}
