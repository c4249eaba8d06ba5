/*
 * Turns a spoken or typed bet phrase into a Bet with side, amount, rate, team and party, and picks
 * the best of several recognition candidates. parse normalizes the text (lowercase, native digits,
 * Hindi aliases, clock-style fractions, letters split from digits) and splits it into tokens.
 * toNumberTokens then folds number words, modifiers and multipliers into Num values, each tagged
 * with the index of its first token. parse assigns those values by their position relative to
 * marker and "mein"-type words and by their size, matches team and party against the supplied
 * lists, and scales the amount by unit. parseBest runs parse on each non-blank candidate and keeps
 * the highest score; the object holds no mutable state between calls.
 */
package com.gardetia.book

/** Voice speech parser — offline engine.
 *
 *  Expressions covered:
 *    - digits and number words (ek, do, teen ... pachas, Devanagari forms)
 *    - composite words: single(1) jodi(2) tiranga(3) chocolate(4) panja/congress(5)
 *      chakka/chagan(6) damru(8)
 *    - modifiers: sade/sadhe (+0.5), sava (+0.25), dozen (x12)
 *    - fraction words (quarter, hadhi, paune, luckyseven ...), with a separate value when followed by peti
 *    - peti/petti/peety/patti/pati (x1 lakh), hazar/sau/lakh units
 *  Placement rules:
 *    - marker word ("number", "naam" ...) -> the number nearest to it is the party code
 *    - "mein" present -> nearest number before it (else nearest after it) = rate,
 *      the LARGEST of the remaining numbers = amount
 *    - no "mein" -> largest = amount, next = rate
 *    - Side is decided ONLY by the spoken word "laga"(L) or "kha"(K)
 */
object Voice {

    // ---- dictionaries ----
    private val V_L  = listOf("lagaya","lagai","lagay","laga","lga","lgaya","lagau","lagaav","lagana","lgana","lav","lavla","laav","lavlay","lavili","back","lai","लगाया","लगाई","लावला")
    /**
     * Exact-match K words; parse also accepts any token starting with a RE_K prefix.
     */
    private val V_K  = listOf("khaya","khai","khay","kha","khata","khau","khala","khaata","khaa","lay","खाया","खाई","खा")
    /**
     * Only the first of these words in a phrase fixes the rate position, and all of them are kept
     * out of team and party matching through kwSet.
     */
    private val V_IN = listOf("main","mein","mai","may","me","madhe","made","mdhe","madhye","pe","par","मे","में","मैं","मध्ये","पे")
    /**
     * The number whose token index is closest to the first of these words becomes the party code
     * and is removed before rate and amount are chosen.
     */
    private val V_PMARK = listOf("number","num","numbr","नंबर","नं","naam")
    /**
     * "sava" is here as 1.25 and also in V_MOD: alone it reads 1.25, but before a number it adds
     * 0.25, so "sava 2" gives 2.25.
     */
    private val V_INT = mapOf(
        "ek" to 1.0,"do" to 2.0,"teen" to 3.0,"char" to 4.0,"chaar" to 4.0,
        "paanch" to 5.0,"panch" to 5.0,"chhe" to 6.0,"cheh" to 6.0,"saat" to 7.0,
        "aath" to 8.0,"nau" to 9.0,"das" to 10.0,"gyarah" to 11.0,"barah" to 12.0,
        "bees" to 20.0,"tees" to 30.0,"chalis" to 40.0,"pachas" to 50.0,
        "don" to 2.0,"paach" to 5.0,"saha" to 6.0,"daha" to 10.0,
        "एक" to 1.0,"दो" to 2.0,"तीन" to 3.0,"चार" to 4.0,"पांच" to 5.0,"पाँच" to 5.0,"छह" to 6.0,"छे" to 6.0,"सात" to 7.0,"आठ" to 8.0,"नौ" to 9.0,
        "दस" to 10.0,"ग्यारह" to 11.0,"बारह" to 12.0,"बीस" to 20.0,"तीस" to 30.0,"चालीस" to 40.0,"पचास" to 50.0,
        "सौ" to 100.0,
        // ----- extra spoken words -----
        "single" to 1.0,                       // single = 1
        "jodi" to 2.0,
        "tiranga" to 3.0,
        "chocolate" to 4.0,"choclate" to 4.0,
        "panja" to 5.0,
        "congress" to 5.0,
        "chakka" to 6.0,                       // chhe
        "chagan" to 6.0,
        "damru" to 8.0,
        // fractions
        "ded" to 1.5,"dedh" to 1.5,
        "dhai" to 2.5,"dhaai" to 2.5,"adhai" to 2.5,
        "sava" to 1.25,"savaa" to 1.25,"sawa" to 1.25
    )
    /**
     * A modifier only counts when a digit string or a V_INT word that is not itself a modifier
     * follows it; "sade" with nothing after it yields no value.
     */
    private val V_MOD = mapOf("sade" to 0.5,"saadhe" to 0.5,"sadhe" to 0.5,"saade" to 0.5,"sava" to 0.25,"savaa" to 0.25,"sawa" to 0.25)
    /**
     * Only the key set is read, because toNumberTokens always multiplies by 12.
     */
    private val V_DOZEN = mapOf("dozen" to 12.0,"dozn" to 12.0,"dozens" to 12.0,"darjan" to 12.0,"darzan" to 12.0)
    /** fraction words and their values */
    private val V_FRAC = mapOf(
        "quarter" to 25000.0,"quarters" to 25000.0,"quartr" to 25000.0,"qurter" to 25000.0,"qurtr" to 25000.0,
        "quater" to 25000.0,"quaters" to 25000.0,"quatr" to 25000.0,"kwartar" to 25000.0,"kwarter" to 25000.0,
        "kwartr" to 25000.0,"kartar" to 25000.0,"karter" to 25000.0,"qtr" to 25000.0,
        "hadhi" to 50000.0,"haadi" to 50000.0,"hadi" to 50000.0,"hadhee" to 50000.0,"hadhhi" to 50000.0,
        "half" to 50000.0,"aadha" to 50000.0,"adha" to 50000.0,"aadhi" to 50000.0,
        "paune" to 75000.0,"pauna" to 75000.0,"3quarter" to 75000.0,
        "luckyseven" to 7000.0
    )
    /** values used when the fraction word is followed by peti (e.g. "quarter peti") */
    private val V_FRAC_PETI = mapOf(
        "quarter" to 2500000.0,"quarters" to 2500000.0,"quartr" to 2500000.0,"qurter" to 2500000.0,"qurtr" to 2500000.0,
        "quater" to 2500000.0,"quaters" to 2500000.0,"quatr" to 2500000.0,"kwartar" to 2500000.0,"kwarter" to 2500000.0,
        "kwartr" to 2500000.0,"kartar" to 2500000.0,"karter" to 2500000.0,"qtr" to 2500000.0,
        "hadhi" to 5000000.0,"haadi" to 5000000.0,"hadi" to 5000000.0,"hadhee" to 5000000.0,"hadhhi" to 5000000.0,
        "half" to 5000000.0,"aadha" to 5000000.0,"adha" to 5000000.0,"aadhi" to 5000000.0,
        "paune" to 7500000.0,"pauna" to 7500000.0,"3quarter" to 7500000.0,
        "luckyseven" to 700000.0
    )
    private val V_PETI = mapOf("peti" to 100000.0,"petti" to 100000.0,"peety" to 100000.0,"patti" to 100000.0,"pati" to 100000.0) // 1 peti = 1 lakh
    /**
     * Only one unit is taken after a number, so "2 sau hazar" gives 200 and a separate 1000.
     */
    private val V_UNIT = mapOf("hazaar" to 1000.0,"hazar" to 1000.0,"hajar" to 1000.0,"hajaar" to 1000.0,"thousand" to 1000.0,"sau" to 100.0,"hundred" to 100.0,"shambhar" to 100.0,"lakh" to 100000.0,"lac" to 100000.0)

    // Devanagari spoken words mapped to their romanized forms
    private val VOICE_ALIAS: List<Pair<Regex, String>> = listOf(
        Regex("\\bsabha\\s*pati\\b") to "sava peti", Regex("\\bsabhapati\\b") to "sava peti", Regex("सभापति") to "sava peti",
        Regex("पेटी") to " peti ", Regex("सवा") to " sava ", Regex("ढाई") to " dhai ", Regex("डेढ़?") to " ded ",
        Regex("आधी") to " aadhi ", Regex("क्वार्टर|क्वाटर") to " quarter ", Regex("पौना") to " paune ",
        Regex("हज़ार|हजार") to " hazar ", Regex("लाख") to " lakh ", Regex("तिरंगा") to " tiranga ",
        Regex("साढ़े|साढे") to " sade ", Regex("पंजा") to " panja ", Regex("छक्का") to " chakka ",
        Regex("दर्जन") to " dozen "
    )

    /**
     * value is the folded number; i is the index of the phrase's first token, for a modifier
     * phrase the modifier itself, and parse uses it for every positional rule.
     */
    private data class Num(val value: Double, val i: Int)
    /**
     * mode is "L", "K" or null; raw holds the normalized text, not the caller's input.
     */
    data class Bet(val mode: String?, val amount: Double?, val rate: Double?, val team: String?, val party: String?, val raw: String)

    /**
     * Used only by the last party fallback, so number and unit words are never returned as a party
     * name.
     */
    private fun isNumWord(t: String) = V_INT.containsKey(t) || V_FRAC.containsKey(t) || V_FRAC_PETI.containsKey(t) || V_PETI.containsKey(t) || V_UNIT.containsKey(t) || V_DOZEN.containsKey(t) || V_MOD.containsKey(t)

    private fun toNumberTokens(tokens: List<String>): List<Num> {
        val out = mutableListOf<Num>(); var i = 0
        // Matches plain decimals only; commas have already become spaces in parse.
        val RE_NUM = Regex("^\\d+(\\.\\d+)?$")
        while (i < tokens.size) {
            val t = tokens[i]
            var base: Double? = null; var skip = 0
            // "sade 7" / "saadhe pachas" -> 7.5 / 50.5
            if (V_MOD.containsKey(t)) {
                val nx = if (i + 1 < tokens.size) tokens[i + 1] else null
                var nv: Double? = null
                if (nx != null) when {
                    RE_NUM.matches(nx) -> nv = nx.toDouble()
                    // Excluding modifiers here means "sade sava" adds nothing for "sade", and
                    // "sava" is then read on its own.
                    V_INT.containsKey(nx) && !V_MOD.containsKey(nx) -> nv = V_INT[nx]
                }
                // skip makes the scan below start after the number that was consumed together with
                // the modifier.
                if (nv != null) { base = nv + V_MOD[t]!!; skip = 1 }
            }
            // When no modifier applied, the token is read as a value by itself, for example "sava"
            // alone gives 1.25.
            if (base == null) when {
                RE_NUM.matches(t) -> base = t.toDouble()
                V_INT.containsKey(t) -> base = V_INT[t]
                else -> { /* not a value – bare fractions handled below */ }
            }
            if (base != null) {
                // Example: "sade 7 hazar" sets base 7.5 with skip 1, so j points at "hazar" and
                // the result is 7500 at the index of "sade".
                var j = i + 1 + skip
                // dozen modifier: "ek dozen" = 12, "do dozen" = 24, "damru dozen" = 96
                if (j < tokens.size && V_DOZEN.containsKey(tokens[j])) { base *= 12; j += 1 }
                // a fraction word after the number multiplies it
                if (j < tokens.size && V_FRAC.containsKey(tokens[j])) {
                    // At most one of fraction, peti or unit follows a number, checked in that
                    // order.
                    val fr = tokens[j]; j += 1
                    // fraction followed by peti uses the peti value
                    if (j < tokens.size && V_PETI.containsKey(tokens[j])) { base *= V_FRAC_PETI[fr]!!; j += 1 }
                    else base *= V_FRAC[fr]!!
                } else if (j < tokens.size && V_PETI.containsKey(tokens[j])) { base *= V_PETI[tokens[j]]!!; j += 1 }
                else if (j < tokens.size && V_UNIT.containsKey(tokens[j])) { base *= V_UNIT[tokens[j]]!!; j += 1 }
                // i jumps past every consumed token, so "do hazar" yields one Num (2000) rather
                // than 2 and 1000.
                out.add(Num(base, i)); i = j; continue
            }
            // bare fraction word
            if (V_FRAC.containsKey(t)) {
                // but if followed by peti, that peti belongs to it
                var j = i + 1; var v = V_FRAC[t]!!
                // Example: "hadhi peti" yields 5000000, while "hadhi" alone yields 50000.
                if (j < tokens.size && V_PETI.containsKey(tokens[j])) { v = V_FRAC_PETI[t]!!; j += 1 }
                out.add(Num(v, i)); i = j; continue
            }
            // bare multiplier: "peti" alone = 1 lakh, "lakh" alone = 1 lakh
            if (V_PETI.containsKey(t)) { out.add(Num(V_PETI[t]!!, i)); i++; continue }
            if (V_UNIT.containsKey(t)) { out.add(Num(V_UNIT[t]!!, i)); i++; continue }
            // Any other token, including keywords and names, produces no Num.
            i++
        }
        return out
    }

    /**
     * Prefix patterns, so inflected forms such as "lagayenge" still set the side.
     */
    private val RE_L = Regex("^(lag|lga|lav|laag|lgi|lgai)"); private val RE_K = Regex("^(kha|khai|khay|khi)")
    // Devanagari and Gujarati digits -> ASCII digits
    private fun devaDigit(s: String): String {
        val sb = StringBuilder()
        // Each native digit is shifted by its block's zero code point, so '५' becomes '5'; other
        // characters pass through unchanged.
        for (c in s) sb.append(when { c in '०'..'९' -> ('0' + (c.code - 0x966)); c in '૦'..'૯' -> ('0' + (c.code - 0xAE6)); else -> c })
        return sb.toString()
    }

    fun parse(raw: String, teams: List<String>, parties: List<String>, unit: Double): Bet {
        // Lowercasing comes first so that every later regex and dictionary lookup works on
        // lowercase text.
        var text = devaDigit(raw.lowercase().trim())
        // Replacements are padded with spaces so they become separate tokens; "सभापति" becomes
        // "sava peti", which reads as 1.25 × 100000 = 125000.
        for ((re, rep) in VOICE_ALIAS) text = re.replace(text, rep)  // Hindi aliases
        text = Regex("[,!?|]|(?<!\\d)\\.|\\.(?!\\d)").replace(text, " ")  // a dot between digits stays (decimals, 4.30)
        // 4:15 / 4:30 / 4:45 -> 4.25 / 4.5 / 4.75
        text = Regex("\\b(\\d+)[:.](15|१५)\\b").replace(text, "\$1.25")
        // Runs after dot cleanup, so both "4:30" and "4.30" become 4.5.
        text = Regex("\\b(\\d+)[:.](30|३०)\\b").replace(text, "\$1.5")
        text = Regex("\\b(\\d+)[:.](45|४५)\\b").replace(text, "\$1.75")
        // split "60/leg", "30/dhai" -> 60 leg / 30 dhai
        text = Regex("[/]").replace(text, " ")
        // join "lucky seven" -> luckyseven
        text = Regex("\\blucky\\s+seven\\b").replace(text, "luckyseven")
        // "6kay" -> "6 kay" ; "l25" -> "l 25"
        text = Regex("(\\d)([a-z\\u0900-\\u097f])", RegexOption.IGNORE_CASE).replace(text, "${'$'}1 ${'$'}2")
        // This split also makes "3quarter" become "3 quarter", which gives 3 × 25000 = 75000, the
        // same as the dictionary entry.
        text = Regex("([a-z\\u0900-\\u097f])(\\d)", RegexOption.IGNORE_CASE).replace(text, "${'$'}1 ${'$'}2")
        val tokens = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val kwSet = HashSet<String>(); kwSet.addAll(V_L); kwSet.addAll(V_K); kwSet.addAll(V_IN); kwSet.addAll(V_PMARK)
        var mode: String? = null
        // L is tested first, so a phrase that has both an L and a K word is marked L.
        if (tokens.any { V_L.contains(it) || RE_L.containsMatchIn(it) }) mode = "L"
        else if (tokens.any { V_K.contains(it) || RE_K.containsMatchIn(it) }) mode = "K"
        val inIdx = tokens.indexOfFirst { V_IN.contains(it) }
        // Mutable because the party number is removed from it below.
        val nums = toNumberTokens(tokens).toMutableList()

        // number nearest to the marker word -> party code
        var partyNum: String? = null; var partyNumIdx = -1
        val markIdx = tokens.indexOfFirst { V_PMARK.contains(it) }
        if (markIdx >= 0 && nums.isNotEmpty()) {
            // Ties go to the earlier number, because minByOrNull keeps the first minimum and nums
            // is in token order.
            val nearest = nums.minByOrNull { kotlin.math.abs(it.i - markIdx) }
            // The party is the token text at that index, not the folded value.
            if (nearest != null) { partyNum = tokens[nearest.i]; partyNumIdx = nearest.i; nums.remove(nearest) }
        }
        var rateNum: Double? = null; var amountNum: Double? = null; var rateObj: Num? = null; var amtObj: Num? = null
        if (inIdx >= 0 && nums.isNotEmpty()) {
            // Example: "50 hazar 90 mein laga" gives nums 50000@0 and 90@2 with inIdx 3, so the
            // rate is 90 and the amount is 50000.
            rateObj = nums.filter { it.i < inIdx }.sortedByDescending { it.i }.firstOrNull() ?: nums.filter { it.i > inIdx }.sortedBy { it.i }.firstOrNull()
            rateNum = rateObj?.value
            val pool = nums.filter { it !== rateObj }
            // With only one number, it becomes the rate and the amount stays null; on equal values
            // the earlier number wins.
            if (pool.isNotEmpty()) { amtObj = pool.reduce { a, b -> if (b.value > a.value) b else a }; amountNum = amtObj.value }
        } else if (nums.isNotEmpty()) {
            // Example: "laga 90 50 hazar" gives amount 50000 and rate 90; the stable sort keeps
            // token order on ties.
            val sorted = nums.sortedByDescending { it.value }
            amtObj = sorted[0]; amountNum = amtObj.value
            rateObj = sorted.getOrNull(1); rateNum = rateObj?.value
        }

        // Matching is done on lowercase copies, but the returned names keep the caller's casing.
        val teamL = teams.map { it.lowercase() }; val partyL = parties.map { it.lowercase() }
        val usedNumIdx = HashSet<Int>()
        // Collected here so that these tokens are skipped when the team and the fallback party are
        // chosen.
        rateObj?.let { usedNumIdx.add(it.i) }; amtObj?.let { usedNumIdx.add(it.i) }; if (partyNumIdx >= 0) usedNumIdx.add(partyNumIdx)
        var team: String? = null; var teamIdx = -1
        for ((idx, t) in tokens.withIndex()) {
            // A token already taken as rate, amount or party is never the team, and digit-led
            // tokens match a team only by exact name.
            if (kwSet.contains(t) || usedNumIdx.contains(idx)) continue
            // Team names that start with a digit must match the token exactly.
            if (Regex("^\\d").containsMatchIn(t)) { val k = teamL.indexOf(t); if (k >= 0) { team = teams[k]; teamIdx = idx; break } }
            else {
                var k = teamL.indexOf(t)
                // Prefix match either way, with both sides at least two characters, so for a team
                // "mumbai" both "mum" and "mumbaikar" match; the first team in list order wins.
                if (k < 0) k = teamL.indexOfFirst { it.length >= 2 && minOf(t.length, it.length) >= 2 && (t.startsWith(it) || it.startsWith(t)) }
                if (k >= 0) { team = teams[k]; teamIdx = idx; break }
            }
        }
        var party: String? = partyNum
        // An exact party name is skipped when it equals the chosen team's name.
        if (party == null) for (t in tokens) { val k = partyL.indexOf(t); if (k >= 0 && partyL[k] != (team ?: "").lowercase()) { party = parties[k]; break } }
        // Falls back to the last leftover number's token text that is neither the team nor an
        // assigned value.
        if (party == null) { val cand = nums.filter { !usedNumIdx.contains(it.i) && it.i != teamIdx }; if (cand.isNotEmpty()) party = tokens[cand.last().i] }
        // The last fallback is the last plain word that is not a keyword, number word, digit token
        // or the team token.
        if (party == null) { val cand = tokens.filterIndexed { idx, t -> !Regex("^\\d").containsMatchIn(t) && !kwSet.contains(t) && !isNumWord(t) && idx != teamIdx }; if (cand.isNotEmpty()) party = cand.last() }
        // Only the amount is scaled, to two decimals; a unit of zero or less means 100, so 12345
        // becomes 123.45.
        amountNum = amountNum?.let { amt -> val u = if (unit > 0) unit else 100.0; Math.round((amt / u) * 100) / 100.0 }
        return Bet(mode, amountNum, rateNum, team, party, text)
    }

    /**
     * Amount and rate count 2 each and the others 1 each, for a maximum of 7.
     */
    private fun score(b: Bet) = (if (b.amount != null) 2 else 0) + (if (b.rate != null) 2 else 0) + (if (b.mode != null) 1 else 0) + (if (b.team != null) 1 else 0) + (if (b.party != null) 1 else 0)
    fun parseBest(cands: List<String>, teams: List<String>, parties: List<String>, unit: Double): Bet? {
        // Returns null when no candidate has any text after trimming.
        val list = cands.map { it.trim() }.filter { it.isNotEmpty() }; if (list.isEmpty()) return null
        var best = -1; var r: Bet? = null
        // The comparison is strict, so on equal scores the earlier candidate is kept.
        for (c in list) { val x = parse(c, teams, parties, unit); val s = score(x); if (s > best) { best = s; r = x } }
        return r
    }
}
