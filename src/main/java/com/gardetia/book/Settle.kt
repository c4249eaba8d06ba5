/*
 * Turns match trades or session bets, plus per-party config objects looked up by lowercased name,
 * into signed settlement amounts per name. Each public entry first folds its input array into a
 * per-party net result in first-seen order, along with the commission bases. It then walks those
 * parties, works out commission from each party's config, and splits an ordinary client's kept
 * result among the client, its agents and the shared partners list. The Postings functions merge
 * all of this into one rounded total per name. The DeclareLines functions instead emit separate
 * labelled lines through settleClientLines. Parties with status "dummy" or "booky" skip the agent
 * and partner split.
 */
package com.gardetia.book

import org.json.JSONArray
import org.json.JSONObject

/**
 * Settlement math for match and session declarations.
 *
 * tradeMoney : mode L counts +(qty×rate), any other mode −(qty×rate)
 * tradeQty   : mode L counts −qty, any other mode +qty
 */
object Settle {

    /**
     * post maps each trimmed name to its rounded signed total; clients holds only the names that
     * had trades or bets, in first-seen order, while agents and partners appear only in post.
     */
    data class Postings(val post: LinkedHashMap<String, Double>, val clients: LinkedHashSet<String>)

    /**
     * Rounds to two decimals with Math.round: 3.14159 becomes 314.159, rounds to 314, and gives
     * 3.14.
     */
    private fun r2(x: Double): Double = Math.round(x * 100.0) / 100.0

    fun tradeMoney(t: JSONObject): Double {
        // Example: qty 100 at rate 0.5 gives +50 in mode L and −50 in any other mode; a missing
        // qty or rate counts as 0.
        val m = t.optDouble("qty", 0.0) * t.optDouble("rate", 0.0)
        return if (t.optString("mode") == "L") +m else -m
    }

    fun tradeQty(t: JSONObject): Double {
        // Used for trades on a team other than the winner, and the rate is ignored: qty 100 gives
        // −100 in mode L and +100 otherwise.
        val q = t.optDouble("qty", 0.0)
        return if (t.optString("mode") == "L") -q else +q
    }

    /** A single named "agent" wins over the "agents" array. */
    private fun cfgAgents(cfg: JSONObject): List<JSONObject> {
        val ag = cfg.optJSONObject("agent")
        if (ag != null && ag.optString("name").trim().isNotEmpty()) return listOf(ag)
        // A missing "agents" array yields no agents; org.json's getJSONObject throws if an element
        // is not an object.
        val arr = cfg.optJSONArray("agents") ?: return emptyList()
        val out = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) out.add(arr.getJSONObject(i))
        return out
    }

    /**
     * A missing "self" object or key reads as 0, so a caller's keep factor (100 − pct)/100 is 1.0;
     * a self percent of 20 gives keep 0.8.
     */
    private fun selfPct(cfg: JSONObject, key: String): Double =
        cfg.optJSONObject("self")?.optDouble(key, 0.0) ?: 0.0

    /** Signed postings per name for a match declared with the winning team. */
    fun matchPostings(
        trades: JSONArray,
        win: String,
        cfgByName: Map<String, JSONObject>,
        partners: JSONArray,
    ): Postings {
        // The first pass nets every trade into its party's total. Totals are keyed by the trimmed
        // name as written, but config is found by the lowercased name, so "Ram" and "ram" total
        // separately while sharing one config.
        val byParty = LinkedHashMap<String, Double>()
        val turnoverBy = HashMap<String, Double>()
        val lostStakeBy = HashMap<String, Double>()
        for (i in 0 until trades.length()) {
            val t = trades.getJSONObject(i)
            val pn = t.optString("party_name").trim()
            if (pn.isEmpty()) continue
            val cfg = cfgByName[pn.lowercase()] ?: JSONObject()
            val isBooky = cfg.optString("status").lowercase() == "booky"
            val v = if (t.optString("team") == win) tradeMoney(t) else tradeQty(t)
            byParty[pn] = (byParty[pn] ?: 0.0) + v
            // Turnover adds the absolute qty of every trade, on the winning team or not, for the
            // "turnover" commission type.
            turnoverBy[pn] = (turnoverBy[pn] ?: 0.0) + kotlin.math.abs(t.optDouble("qty", 0.0))
            // a losing trade adds its amount to the "lostbets" commission base
            if (if (isBooky) v < 0.0 else v > 0.0) {
                // For a booky a trade counts as lost when v is negative; for anyone else it counts
                // as lost when v is positive. The absolute value is added either way.
                lostStakeBy[pn] = (lostStakeBy[pn] ?: 0.0) + kotlin.math.abs(v)
            }
        }
        val post = LinkedHashMap<String, Double>()
        val clients = LinkedHashSet<String>()
        // add trims the name, drops blanks and re-rounds the running total after each addition. A
        // name that serves as agent or partner for several parties therefore ends up with one
        // combined total.
        fun add(name: String, v: Double) {
            val k = name.trim()
            if (k.isEmpty()) return
            post[k] = r2((post[k] ?: 0.0) + v)
        }
        for ((party, P) in byParty) {
            clients.add(party)
            val cfg = cfgByName[party.lowercase()] ?: JSONObject()
            val st = cfg.optString("status").lowercase()
            val inc = cfg.optJSONObject("inc") ?: JSONObject()
            val type = inc.optString("comm_match_type")
            val keep = (100.0 - selfPct(cfg, "match")) / 100.0
            // The net loss in the party's own sign sense: a booky at P −300 and any other party at
            // P +300 both give 300, and a gain gives 0.
            val lossBase = if (st == "booky") (if (P < 0.0) -P else 0.0) else (if (P > 0.0) P else 0.0)
            // commission for one rate, by the configured commission type
            fun commOn(pct: Double): Double {
                if (pct == 0.0) return 0.0
                // Example: lostbets 1000 with keep 0.8 at pct 2 gives 16. Turnover divides by
                // 100000, so turnover 50000 at pct 2 gives 1.0. A missing or unknown type gives no
                // commission.
                return when (type) {
                    "lostbets" -> (lostStakeBy[party] ?: 0.0) * keep * pct / 100.0
                    "losing" -> lossBase * keep * pct / 100.0
                    "turnover" -> (turnoverBy[party] ?: 0.0) * keep * pct / 100000.0
                    else -> 0.0
                }
            }
            val ca = r2(commOn(inc.optDouble("comm_agent", 0.0)))
            // For ordinary clients the agent's part is taken out of the match commission: on
            // lossBase 1000 with keep 1, comm_match 3 and comm_agent 1 give ca 10 and C 30 − 10 =
            // 20.
            val C = r2(commOn(inc.optDouble("comm_match", 0.0)) -
                (if (st != "booky" && st != "dummy") ca else 0.0))
            // A dummy posts its raw negated result, ignoring keep and commission, and feeds no
            // agents or partners.
            if (st == "dummy") {
                add(party, -P)
                continue
            }
            if (st == "booky") {
                // A booky's commission is subtracted from its posting rather than added, and
                // nothing passes on to agents or partners.
                add(party, -(keep * P) - C)
                continue
            }
            add(party, -(keep * P) + C)
            // rem is what an ordinary client hands on, namely the kept result less commission, for
            // agents and then partners to take from.
            var rem = r2(keep * P - C)
            val agents = cfgAgents(cfg).map { Pair(it.optString("name").trim(), it.optDouble("match", 0.0)) }
                .filter { it.first.isNotEmpty() }
            if (agents.isNotEmpty() && ca != 0.0) {
                // Only the first listed agent collects the agent commission, and it is taken out
                // of rem before any shares are worked out.
                add(agents[0].first, ca); rem = r2(rem - ca)
            }
            for (ag in agents) {
                if (ag.second == 0.0) continue
                // Each agent's percent applies to what earlier agents left, so order matters: rem
                // 100 with agents at 10 and 20 gives 10, then 18, leaving 72.
                val sh = r2(ag.second * rem / 100.0)
                add(ag.first, sh); rem = r2(rem - sh)
            }
            // partners share what remains after the agents
            val pbase = rem
            // Every partner's percent applies to the same pbase rather than to a shrinking
            // remainder: pbase 72 with partners at 50 and 25 gives 36 and 18.
            for (j in 0 until partners.length()) {
                val pt = partners.getJSONObject(j)
                val part = pt.optDouble("match", 0.0)
                val pnm = pt.optString("name").trim()
                if (pnm.isNotEmpty() && part != 0.0) {
                    val ps = r2(pbase * part / 100.0)
                    add(pnm, ps); rem = r2(rem - ps)
                }
            }
        }
        return Postings(post, clients)
    }

    /** Signed payoff of one session bet for the actual run R. */
    fun sessionPayoff(b: JSONObject, R: Int): Double {
        val A = b.optDouble("amount", 0.0)
        val r = b.optDouble("rate", 0.0)
        val line = b.optInt("run", 0)
        // In mode BD the bet names two runs: ours in "run" and the client's in "rate", rounded to
        // an integer. The client check comes first, so if both equal R the result is −A, and any
        // other R settles at 0.
        if (b.optString("mode") == "BD") {
            val ourRun = b.optInt("run", 0)
            val cliRun = Math.round(b.optDouble("rate", 0.0)).toInt()
            if (R == cliRun) return -A
            if (R == ourRun) return A
            return 0.0
        }
        // A line bet turns on R reaching the run. In mode L, amount 1000 at rate 0.9 on run 45
        // gives +900 at R 50 and −1000 at R 40; any other mode gives −900 and +1000.
        if (b.optString("mode") == "L") return if (R >= line) A * r else -A
        return if (R >= line) -A * r else +A
    }

    /** Signed postings per name for a session declared at the actual run R. */
    fun sessionPostings(
        bets: JSONArray,
        R: Int,
        cfgByName: Map<String, JSONObject>,
        ctypeKey: String,
        partners: JSONArray,
    ): Postings {
        val byParty = LinkedHashMap<String, Double>()
        // normal vs special (rate other than 1) stakes feeding the 90/110 columns
        val toNorm = HashMap<String, Double>()
        val toSpecial = HashMap<String, Double>()
        for (i in 0 until bets.length()) {
            val b = bets.getJSONObject(i)
            val pn = b.optString("party_name").trim()
            if (pn.isEmpty()) continue
            byParty[pn] = (byParty[pn] ?: 0.0) + sessionPayoff(b, R)
            // BD bets change the payoff total but never feed the commission bases.
            if (b.optString("mode") != "BD") {
                val cfg = cfgByName[pn.lowercase()] ?: JSONObject()
                val keep = (100.0 - selfPct(cfg, "session")) / 100.0
                val stake = kotlin.math.abs(b.optDouble("amount", 0.0)) * keep
                // A missing rate counts as 1, so that stake is normal; a rate of 0.9 makes it
                // special.
                val special = kotlin.math.abs(b.optDouble("rate", 1.0) - 1.0) > 0.0001
                if (special) toSpecial[pn] = (toSpecial[pn] ?: 0.0) + stake
                else toNorm[pn] = (toNorm[pn] ?: 0.0) + stake
            }
        }
        val post = LinkedHashMap<String, Double>()
        val clients = LinkedHashSet<String>()
        fun add(name: String, v: Double) {
            val k = name.trim()
            if (k.isEmpty()) return
            post[k] = r2((post[k] ?: 0.0) + v)
        }
        for ((party, P) in byParty) {
            clients.add(party)
            val cfg = cfgByName[party.lowercase()] ?: JSONObject()
            val st = cfg.optString("status").lowercase()
            val keep = (100.0 - selfPct(cfg, "session")) / 100.0
            val cs = cfg.optJSONObject("comm_session") ?: JSONObject()
            val cs9 = cfg.optJSONObject("comm_session_90110") ?: JSONObject()
            val csa = cfg.optJSONObject("comm_session_agent") ?: JSONObject()
            val csa9 = cfg.optJSONObject("comm_session_agent_90110") ?: JSONObject()
            val cRate = cs.optDouble(ctypeKey, 0.0)
            // The special commission rate falls back to the normal rate when it is zero, but the
            // agent's special rate apct90 has no such fallback.
            val cRate90 = cs9.optDouble(ctypeKey, 0.0).let { if (it != 0.0) it else cRate }
            val apct = csa.optDouble(ctypeKey, 0.0)
            val apct90 = csa9.optDouble(ctypeKey, 0.0)
            val norm = toNorm[party] ?: 0.0
            val special = toSpecial[party] ?: 0.0
            // Rates are percents, and Math.round leaves a whole number before dividing by 100:
            // normal 1000 at 2 plus special 500 at 3 gives 3500, so 35.0.
            val cTotal = Math.round(norm * cRate + special * cRate90) / 100.0
            val Ca = if (st != "booky" && st != "dummy") Math.round(norm * apct + special * apct90) / 100.0 else 0.0
            val C = r2(cTotal - Ca)
            if (st == "dummy") {
                add(party, -P)
                continue
            }
            if (st == "booky") {
                add(party, -(keep * P) - C)
                continue
            }
            add(party, -(keep * P) + C)
            var rem = r2(keep * P - C)
            // The split follows matchPostings, with agent and partner shares read from the
            // "session" key.
            val agents = cfgAgents(cfg).map { Pair(it.optString("name").trim(), it.optDouble("session", 0.0)) }
                .filter { it.first.isNotEmpty() }
            if (agents.isNotEmpty() && Ca != 0.0) {
                add(agents[0].first, Ca); rem = r2(rem - Ca)
            }
            for (ag in agents) {
                if (ag.second == 0.0) continue
                val sh = r2(ag.second * rem / 100.0)
                add(ag.first, sh); rem = r2(rem - sh)
            }
            // partners share what remains after the agents
            val pbase = rem
            for (j in 0 until partners.length()) {
                val pt = partners.getJSONObject(j)
                val part = pt.optDouble("session", 0.0)
                val pnm = pt.optString("name").trim()
                if (pnm.isNotEmpty() && part != 0.0) {
                    val ps = r2(pbase * part / 100.0)
                    add(pnm, ps); rem = r2(rem - ps)
                }
            }
        }
        return Postings(post, clients)
    }

    /** Negated, rounded sum of all session postings. */
    fun sessionNP(bets: JSONArray, R: Int, cfgByName: Map<String, JSONObject>,
                  ctypeKey: String, partners: JSONArray): Double {
        val pm = sessionPostings(bets, R, cfgByName, ctypeKey, partners).post
        // Every name in post counts, agents and partners included; with no bets post is empty and
        // the result is 0.0.
        var s = 0.0; for (v in pm.values) s += v
        return r2(-s)
    }

    /** One settlement line: name, signed amount and a label suffix. */
    data class DLine(val name: String, val signed: Double, val suffix: String)

    /**
     * Emits the same split as the Postings functions but as separate unrounded lines. kind
     * ("match" or "session") chooses both the self-percent key and the agent and partner share
     * keys. Lines for a party are appended in order: result, commission, agent commission, agent
     * shares, partners.
     */
    private fun settleClientLines(out: ArrayList<DLine>, party: String, P0: Double, C: Double,
                                  cfg: JSONObject, kind: String, agentComm: Double, partners: JSONArray) {
        val st = cfg.optString("status").lowercase()
        val keep = (100.0 - selfPct(cfg, kind)) / 100.0
        if (st == "dummy") {
            out.add(DLine(party, -P0, ""))
            return
        }
        if (st == "booky") {
            out.add(DLine(party, -(keep * P0), ""))
            // A booky gets its commission as its own line, and only when the commission is
            // nonzero.
            if (C != 0.0) out.add(DLine(party, -C, " (commission received)"))
        } else {
            val agents = cfgAgents(cfg).map { Pair(it.optString("name").trim(), it.optDouble(kind, 0.0)) }
                .filter { it.first.isNotEmpty() }
            out.add(DLine(party, -(keep * P0), ""))
            if (C != 0.0) out.add(DLine(party, +C, " (commission given)"))
            // rem is not rounded between steps here, unlike the Postings functions.
            var rem = keep * P0 - C
            if (agents.isNotEmpty() && agentComm != 0.0) {
                out.add(DLine(agents[0].first, agentComm, " (agent commission of $party)"))
                rem -= agentComm
            }
            for (ag in agents) {
                if (ag.second == 0.0) continue
                val sh = rem * ag.second / 100.0
                out.add(DLine(ag.first, sh, " (agent share of $party)")); rem -= sh
            }
            // Partners: named share of the distributable amount
            for (j in 0 until partners.length()) {
                val pt = partners.getJSONObject(j)
                val pp = pt.optDouble(kind, 0.0)
                val pnm = pt.optString("name").trim()
                if (pnm.isNotEmpty() && pp != 0.0) {
                    // rem is not reduced between partners, so each partner's line uses the same
                    // remainder left after the agents.
                    out.add(DLine(pnm, rem * pp / 100.0, " (partner of $party)"))
                }
            }
        }
    }

    /** Match: signed client, commission, agent and partner lines for the winning team. */
    fun matchDeclareLines(trades: JSONArray, win: String, cfgByName: Map<String, JSONObject>, partners: JSONArray): List<DLine> {
        val byParty = LinkedHashMap<String, Double>()
        val turnoverBy = HashMap<String, Double>()
        val lostStakeBy = HashMap<String, Double>()
        for (i in 0 until trades.length()) {
            val t = trades.getJSONObject(i)
            val pn = t.optString("party_name").trim()
            if (pn.isEmpty()) continue
            val cfg = cfgByName[pn.lowercase()] ?: JSONObject()
            val isBooky = cfg.optString("status").lowercase() == "booky"
            val v = if (t.optString("team") == win) tradeMoney(t) else tradeQty(t)
            byParty[pn] = (byParty[pn] ?: 0.0) + v
            turnoverBy[pn] = (turnoverBy[pn] ?: 0.0) + kotlin.math.abs(t.optDouble("qty", 0.0))
            // a losing trade adds its amount to the "lostbets" commission base
            if (if (isBooky) v < 0.0 else v > 0.0) {
                lostStakeBy[pn] = (lostStakeBy[pn] ?: 0.0) + kotlin.math.abs(v)
            }
        }
        val out = ArrayList<DLine>()
        // Netting and commission bases match matchPostings; each party's lines are then built by
        // settleClientLines.
        for ((party, P0) in byParty) {
            val cfg = cfgByName[party.lowercase()] ?: JSONObject()
            val inc = cfg.optJSONObject("inc") ?: JSONObject()
            val type = inc.optString("comm_match_type")
            val st = cfg.optString("status").lowercase()
            val keep = (100.0 - selfPct(cfg, "match")) / 100.0
            val lossBase = if (st == "booky") (if (P0 < 0.0) -P0 else 0.0) else (if (P0 > 0.0) P0 else 0.0)
            // commission for one rate, by the configured commission type
            fun commOn(pct: Double): Double {
                if (pct == 0.0) return 0.0
                return when (type) {
                    "lostbets" -> (lostStakeBy[party] ?: 0.0) * keep * pct / 100.0
                    "losing" -> lossBase * keep * pct / 100.0
                    "turnover" -> (turnoverBy[party] ?: 0.0) * keep * pct / 100000.0
                    else -> 0.0
                }
            }
            val noAgent = st == "booky" || st == "dummy"
            val commAgentAmt = if (noAgent) 0.0 else r2(commOn(inc.optDouble("comm_agent", 0.0)))
            // The agent's amount is rounded on its own, while C subtracts the unrounded agent
            // commission and rounds only once.
            val C = r2(commOn(inc.optDouble("comm_match", 0.0)) -
                (if (noAgent) 0.0 else commOn(inc.optDouble("comm_agent", 0.0))))
            settleClientLines(out, party, P0, C, cfg, "match", commAgentAmt, partners)
        }
        return out
    }

    /** Session: payout from `run` + commission matrix. */
    fun sessionDeclareLines(bets: JSONArray, R: Int, cfgByName: Map<String, JSONObject>, ctypeKey: String, partners: JSONArray): List<DLine> {
        val byParty = LinkedHashMap<String, Double>()
        // normal vs special (rate other than 1) stakes feeding the 90/110 columns
        val toNorm = HashMap<String, Double>()
        val toSpecial = HashMap<String, Double>()
        for (i in 0 until bets.length()) {
            val b = bets.getJSONObject(i)
            val pn = b.optString("party_name").trim()
            if (pn.isEmpty()) continue
            byParty[pn] = (byParty[pn] ?: 0.0) + sessionPayoff(b, R)
            if (b.optString("mode") != "BD") {
                val cfg = cfgByName[pn.lowercase()] ?: JSONObject()
                val keep = (100.0 - selfPct(cfg, "session")) / 100.0
                val stake = kotlin.math.abs(b.optDouble("amount", 0.0)) * keep
                val special = kotlin.math.abs(b.optDouble("rate", 1.0) - 1.0) > 0.0001
                if (special) toSpecial[pn] = (toSpecial[pn] ?: 0.0) + stake
                else toNorm[pn] = (toNorm[pn] ?: 0.0) + stake
            }
        }
        val out = ArrayList<DLine>()
        for ((party, P) in byParty) {
            val cfg = cfgByName[party.lowercase()] ?: JSONObject()
            val cs = cfg.optJSONObject("comm_session") ?: JSONObject()
            val cs9 = cfg.optJSONObject("comm_session_90110") ?: JSONObject()
            val csa = cfg.optJSONObject("comm_session_agent") ?: JSONObject()
            val csa9 = cfg.optJSONObject("comm_session_agent_90110") ?: JSONObject()
            val cRate = cs.optDouble(ctypeKey, 0.0)
            val cRate90 = cs9.optDouble(ctypeKey, 0.0).let { if (it != 0.0) it else cRate }
            val norm = toNorm[party] ?: 0.0
            val special = toSpecial[party] ?: 0.0
            // Uses the same whole-number rounding and 90/110 fallback as sessionPostings.
            val commTotal = Math.round(norm * cRate + special * cRate90) / 100.0
            val caRate = csa.optDouble(ctypeKey, 0.0)
            val caRate90 = csa9.optDouble(ctypeKey, 0.0)
            val st = cfg.optString("status").lowercase()
            val noAgent = st == "booky" || st == "dummy"
            // The agent's special rate has no fallback to the normal agent rate, and booky or
            // dummy parties get no agent commission.
            val commAgentAmt = if (noAgent) 0.0 else Math.round(norm * caRate + special * caRate90) / 100.0
            val C = r2(commTotal - commAgentAmt)
            settleClientLines(out, party, P, C, cfg, "session", commAgentAmt, partners)
        }
        return out
    }
}
