/*
 * Computes per-team money totals from JSON trade and bet lists, in which every entry flagged
 * "deleted" is ignored. In gt each trade counts its signed money for its own team and its signed
 * quantity for every other team. gtTrue and gtBox repeat that split for each team but first net
 * the rows per party, then apply that party's config: commission, a kept share, and then agent and
 * partner shares. gtBox also breaks the result into separate columns. payoff and np give bet
 * profit or loss at a given count R.
 */
package com.gardetia.book

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

// Pure calculation logic.
object Calc {

    /**
     * Per-team totals: for each trade, the trade's own team gets its money and every
     * other team gets its quantity.
     */
    fun gt(teams: List<String>, trades: JSONArray): DoubleArray {
        val totals = DoubleArray(teams.size)
        for (i in 0 until trades.length()) {
            val t = trades.getJSONObject(i)
            if (t.optBoolean("deleted", false)) continue
            val qty = t.optDouble("qty", 0.0)
            val rate = t.optDouble("rate", 0.0)
            val mode = t.optString("mode")
            val team = t.optString("team")
            // Mode "L" gives positive money and negative quantity, and any other mode flips both
            // signs; for example, qty 10 at rate 1.5 gives money +15 and quantity −10 under "L".
            val money = if (mode == "L") qty * rate else -qty * rate
            val q = if (mode == "L") -qty else qty
            // If the trade's team is not in teams, indexOf returns −1, so every team gets the
            // quantity and none gets the money.
            val selIdx = teams.indexOf(team)
            for (k in teams.indices) {
                totals[k] += if (k == selIdx) money else q
            }
        }
        return totals
    }

    /** Money of a trade when its own team is the selected one. */
    private fun tMoney(t: JSONObject): Double {
        val m = t.optDouble("qty", 0.0) * t.optDouble("rate", 0.0)
        return if (t.optString("mode") == "L") m else -m
    }

    /** Quantity of a trade when another team is the selected one. */
    private fun tQty(t: JSONObject): Double {
        val q = t.optDouble("qty", 0.0)
        return if (t.optString("mode") == "L") -q else q
    }

    /**
     * Rounds half-up to two decimals, for example 12.345678 → Math.round(1234.5678) = 1235 →
     * 12.35; most steps below round through this, so small differences can build up across
     * parties.
     */
    private fun r2(x: Double): Double = Math.round(x * 100.0) / 100.0

    /**
     * Totals per selected team after commission and shares.
     *
     * Trades are first netted per party (P); commission is then cut once on that net.
     *
     *   commBase: losing→loss part of P, turnover→Σ|qty|, lostbets→Σ|money of losing trades|
     *   • booky   myNet = keep·P + C
     *   • dummy   skipped
     *   • regular myNet = keep·P − C, less agent commission, then agent and partner shares
     */
    fun gtTrue(
        teams: List<String>,
        trades: JSONArray,
        parties: JSONArray,
        partners: JSONArray,
    ): DoubleArray {
        // Config is looked up by trimmed, lowercased name, so a later party whose name differs
        // only in case or spaces replaces an earlier one.
        val cfgByName = HashMap<String, JSONObject>()
        for (i in 0 until parties.length()) {
            val p = parties.getJSONObject(i)
            cfgByName[p.optString("name").trim().lowercase()] = p.optJSONObject("config") ?: JSONObject()
        }
        val live = ArrayList<JSONObject>()
        for (i in 0 until trades.length()) {
            val t = trades.getJSONObject(i)
            if (!t.optBoolean("deleted", false)) live.add(t)
        }

        val gt = DoubleArray(teams.size)
        for (ti in teams.indices) {
            val win = teams[ti]
            // Net per party for this selected team.
            val byParty = HashMap<String, Double>()
            val turnoverBy = HashMap<String, Double>()
            val lostStakeBy = HashMap<String, Double>()
            for (t in live) {
                // The party key keeps its case, so "Ram" and "ram" are netted separately even
                // though both read the same config.
                val key = t.optString("party_name").trim()
                if (key.isEmpty()) continue
                val cfg = cfgByName[key.lowercase()] ?: JSONObject()
                val isBooky = cfg.optString("status").lowercase() == "booky"
                val rowMoney = if (t.optString("team") == win) tMoney(t) else tQty(t)
                byParty[key] = (byParty[key] ?: 0.0) + rowMoney
                turnoverBy[key] = (turnoverBy[key] ?: 0.0) + abs(t.optDouble("qty", 0.0))
                // A row counts toward lost stake when it is negative for a booky party and
                // positive for any other party, which matches the sign used for lossBase below.
                val isLost = if (isBooky) rowMoney < 0 else rowMoney > 0
                if (isLost) lostStakeBy[key] = (lostStakeBy[key] ?: 0.0) + abs(rowMoney)
            }

            for ((party, P) in byParty) {
                val cfg = cfgByName[party.lowercase()] ?: JSONObject()
                val status = cfg.optString("status").lowercase()
                val inc = cfg.optJSONObject("inc") ?: JSONObject()
                val type = inc.optString("comm_match_type", "")
                val self = cfg.optJSONObject("self")
                // keep is the fraction left after the party's self match percentage; self match 20
                // gives keep 0.8, and a missing self gives 1.0.
                val keep = (100.0 - (self?.optDouble("match", 0.0) ?: 0.0)) / 100.0

                // Commission: comm_match, less comm_agent for regular parties.
                val lossBase = if (status == "booky") { if (P < 0) -P else 0.0 } else { if (P > 0) P else 0.0 }
                // The turnover type divides by 100000 rather than 100; for example, turnover 5000,
                // keep 1 and pct 2 give 0.1, while losing with lossBase 1000, keep 0.8 and pct 2
                // gives 16. An unknown or empty type yields zero commission.
                val commOn = { pct: Double ->
                    if (pct == 0.0) 0.0 else when (type) {
                        "lostbets" -> (lostStakeBy[party] ?: 0.0) * keep * pct / 100.0
                        "losing" -> lossBase * keep * pct / 100.0
                        "turnover" -> (turnoverBy[party] ?: 0.0) * keep * pct / 100000.0
                        else -> 0.0
                    }
                }
                var C = commOn(inc.optDouble("comm_match", 0.0))
                // For a regular party, C is the match commission minus the agent commission; booky
                // and dummy parties use only the match commission.
                if (status != "booky" && status != "dummy") C -= commOn(inc.optDouble("comm_agent", 0.0))
                C = r2(C)

                val signed = r2(
                    when (status) {
                        "booky" -> -(keep * P) - C
                        "dummy" -> -P
                        else -> -(keep * P) + C
                    }
                )
                // Negating signed gives myNet = keep·P + C for booky, keep·P − C for regular, and
                // P rounded for dummy. For example, P 1000, keep 0.8, losing, comm_match 2,
                // comm_agent 1 gives C = 16 − 8 = 8 and a regular myNet of 792.
                val myNet = -signed
                // Dummy parties are dropped here only after myNet is computed; gtBox uses that
                // value for its dm column.
                if (status == "dummy") continue

                if (status == "booky") { gt[ti] += myNet; continue }

                // Regular: deduct agent commission, then each agent's and partner's share in turn.
                var rem = myNet
                // Ca is computed again with the same lambda; because C already took it off,
                // subtracting it below brings rem to about keep·P minus the match commission, but
                // only when at least one agent is present.
                val Ca = r2(commOn(inc.optDouble("comm_agent", 0.0)))
                val ags = ArrayList<Pair<String, Double>>()
                val agentObj = cfg.optJSONObject("agent")
                val agentName = agentObj?.optString("name")?.trim() ?: ""
                // A named single "agent" object takes precedence, and the "agents" array is read
                // only when that object is missing or its name is blank.
                if (agentObj != null && agentName.isNotEmpty()) {
                    ags.add(Pair(agentName, agentObj.optDouble("match", 0.0)))
                } else {
                    cfg.optJSONArray("agents")?.let { arr ->
                        for (j in 0 until arr.length()) {
                            val a = arr.getJSONObject(j)
                            val nm = a.optString("name").trim()
                            if (nm.isNotEmpty()) ags.add(Pair(nm, a.optDouble("match", 0.0)))
                        }
                    }
                }
                if (ags.isNotEmpty() && Ca != 0.0) rem = r2(rem - Ca)
                for ((_, pct) in ags) {
                    // Each share is taken from what remains, not from myNet, so the shares
                    // compound. Continuing the example: 792 − Ca 8 = 784, an agent at 10 leaves
                    // 705.6, and a partner at 50 then leaves 352.8.
                    if (pct != 0.0) rem = r2(rem - pct * rem / 100.0)
                }
                // The same partners list applies to every regular party and every team; entries
                // with a blank name or a zero match are skipped.
                for (j in 0 until partners.length()) {
                    val ptn = partners.getJSONObject(j)
                    val pct = ptn.optDouble("match", 0.0)
                    val pn = ptn.optString("name").trim()
                    if (pn.isNotEmpty() && pct != 0.0) rem = r2(rem - rem * pct / 100.0)
                }
                gt[ti] += rem
            }
        }
        return gt
    }

    /**
     * Holds per-team arrays that are all indexed like teams. The flags record whether gtBox met
     * any booky or dummy party while netting.
     */
    data class GtBox(
        val gt: DoubleArray,
        val bk: DoubleArray,
        val ms: DoubleArray,
        val dm: DoubleArray,
        val hasBooky: Boolean,
        val hasDummy: Boolean,
    )

    /**
     * Same netting logic as [gtTrue] but separates the totals into the four
     * columns (gt, bk, ms, dm).
     */
    fun gtBox(
        teams: List<String>,
        trades: JSONArray,
        parties: JSONArray,
        partners: JSONArray,
    ): GtBox {
        val cfgByName = HashMap<String, JSONObject>()
        for (i in 0 until parties.length()) {
            val p = parties.getJSONObject(i)
            cfgByName[p.optString("name").trim().lowercase()] = p.optJSONObject("config") ?: JSONObject()
        }
        val live = ArrayList<JSONObject>()
        for (i in 0 until trades.length()) {
            val t = trades.getJSONObject(i)
            if (!t.optBoolean("deleted", false)) live.add(t)
        }

        val gt = DoubleArray(teams.size)
        val bk = DoubleArray(teams.size)
        val ms = DoubleArray(teams.size)
        val dm = DoubleArray(teams.size)
        var hasBooky = false
        var hasDummy = false

        for (ti in teams.indices) {
            val win = teams[ti]
            val byParty = HashMap<String, Double>()
            val turnoverBy = HashMap<String, Double>()
            val lostStakeBy = HashMap<String, Double>()
            for (t in live) {
                val key = t.optString("party_name").trim()
                if (key.isEmpty()) continue
                val cfg = cfgByName[key.lowercase()] ?: JSONObject()
                val isBooky = cfg.optString("status").lowercase() == "booky"
                val rowMoney = if (t.optString("team") == win) tMoney(t) else tQty(t)
                byParty[key] = (byParty[key] ?: 0.0) + rowMoney
                turnoverBy[key] = (turnoverBy[key] ?: 0.0) + abs(t.optDouble("qty", 0.0))
                val isLost = if (isBooky) rowMoney < 0 else rowMoney > 0
                if (isLost) lostStakeBy[key] = (lostStakeBy[key] ?: 0.0) + abs(rowMoney)
            }

            for ((party, P) in byParty) {
                val cfg = cfgByName[party.lowercase()] ?: JSONObject()
                val status = cfg.optString("status").lowercase()
                val inc = cfg.optJSONObject("inc") ?: JSONObject()
                val type = inc.optString("comm_match_type", "")
                val self = cfg.optJSONObject("self")
                val keep = (100.0 - (self?.optDouble("match", 0.0) ?: 0.0)) / 100.0

                val lossBase = if (status == "booky") { if (P < 0) -P else 0.0 } else { if (P > 0) P else 0.0 }
                val commOn = { pct: Double ->
                    if (pct == 0.0) 0.0 else when (type) {
                        "lostbets" -> (lostStakeBy[party] ?: 0.0) * keep * pct / 100.0
                        "losing" -> lossBase * keep * pct / 100.0
                        "turnover" -> (turnoverBy[party] ?: 0.0) * keep * pct / 100000.0
                        else -> 0.0
                    }
                }
                var C = commOn(inc.optDouble("comm_match", 0.0))
                if (status != "booky" && status != "dummy") C -= commOn(inc.optDouble("comm_agent", 0.0))
                C = r2(C)

                val signed = r2(
                    when (status) {
                        "booky" -> -(keep * P) - C
                        "dummy" -> -P
                        else -> -(keep * P) + C
                    }
                )
                val myNet = -signed

                // dm holds dummy results kept apart, and gt gets nothing from dummy parties.
                if (status == "dummy") { dm[ti] += myNet; hasDummy = true; continue }
                if (status == "booky") {
                    gt[ti] += myNet
                    // bk and ms take keep·P and C as computed, so bk is not rounded here, while gt
                    // takes the rounded myNet.
                    bk[ti] += keep * P
                    ms[ti] += C
                    hasBooky = true
                    continue
                }

                // Regular: deduct agent commission, then each agent's and partner's share in turn.
                var rem = myNet
                val Ca = r2(commOn(inc.optDouble("comm_agent", 0.0)))
                val ags = ArrayList<Pair<String, Double>>()
                val agentObj = cfg.optJSONObject("agent")
                val agentName = agentObj?.optString("name")?.trim() ?: ""
                if (agentObj != null && agentName.isNotEmpty()) {
                    ags.add(Pair(agentName, agentObj.optDouble("match", 0.0)))
                } else {
                    cfg.optJSONArray("agents")?.let { arr ->
                        for (j in 0 until arr.length()) {
                            val a = arr.getJSONObject(j)
                            val nm = a.optString("name").trim()
                            if (nm.isNotEmpty()) ags.add(Pair(nm, a.optDouble("match", 0.0)))
                        }
                    }
                }
                if (ags.isNotEmpty() && Ca != 0.0) rem = r2(rem - Ca)
                for ((_, pct) in ags) {
                    if (pct != 0.0) rem = r2(rem - pct * rem / 100.0)
                }
                for (j in 0 until partners.length()) {
                    val ptn = partners.getJSONObject(j)
                    val pct = ptn.optDouble("match", 0.0)
                    val pn = ptn.optString("name").trim()
                    if (pn.isNotEmpty() && pct != 0.0) rem = r2(rem - rem * pct / 100.0)
                }
                gt[ti] += rem
            }
        }

        // Booky self share, taken off ms per team
        for (t in live) {
            // The booky self deduction runs per trade, not on the party net, using the same money
            // or quantity split as gt. A trade with a blank party name is looked up under the
            // empty key.
            val cfg = cfgByName[t.optString("party_name").trim().lowercase()] ?: JSONObject()
            if (cfg.optString("status").lowercase() != "booky") continue
            val selfPct = cfg.optJSONObject("self")?.optDouble("match", 0.0) ?: 0.0
            // As in gt, a team that is not listed makes sel −1, so every column takes the
            // quantity-based share.
            val sel = teams.indexOf(t.optString("team"))
            val money = tMoney(t)
            val qty = tQty(t)
            for (k in teams.indices) {
                val p = if (k == sel) money else qty
                ms[k] -= p * selfPct / 100.0
            }
        }

        return GtBox(gt, bk, ms, dm, hasBooky, hasDummy)
    }

    /**
     * P&L of a single bet at count R. Mode L: +amount*rate once R reaches line, else -amount.
     * Other modes: -amount once R reaches line, else +amount*rate.
     */
    fun payoff(amount: Double, rate: Double, line: Int, mode: String, R: Int): Double {
        return if (mode == "L") {
            if (R >= line) amount * rate else -amount
        } else {
            if (R >= line) -amount else amount * rate
        }
    }

    /** Total P&L of all non-deleted bets at count R. */
    fun np(bets: JSONArray, R: Int): Double {
        var s = 0.0
        for (i in 0 until bets.length()) {
            val b = bets.getJSONObject(i)
            if (b.optBoolean("deleted", false)) continue
            // The line comes from the bet's "run" field and defaults to 0, so a bet without it
            // counts as reached at any R ≥ 0.
            s += payoff(
                b.optDouble("amount", 0.0),
                b.optDouble("rate", 0.0),
                b.optInt("run", 0),
                b.optString("mode"),
                R
            )
        }
        return s
    }
}
