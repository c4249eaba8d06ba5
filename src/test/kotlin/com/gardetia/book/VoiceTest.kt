package com.gardetia.book

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Voice's parsing rules (pure Kotlin, so plain JUnit). */
class VoiceTest {
    private val teams = listOf("India", "Australia")
    private val parties = listOf("Rohit", "Ram")
    private fun p(s: String, unit: Double = 1.0) = Voice.parse(s, teams, parties, unit)
    private fun amt(s: String) = p("ram india laga $s").amount

    @Test fun numberWords() {
        assertEquals(5.0, amt("paanch"))
        assertEquals(50000.0, amt("pachas hazar"))
        assertEquals(500000.0, amt("५ लाख"))
        assertEquals(7500.0, amt("sade 7 hazar"))
        assertEquals(3.25, amt("sava 3"))
        assertEquals(24.0, amt("do dozen"))
        assertEquals(150000.0, amt("dedh lakh"))
        assertEquals(200.0, amt("do sau"))
        assertEquals(4.5, p("ram india laga 2 lakh 4:30 mein").rate)
        // decimals survive the punctuation strip; a full stop does not
        assertEquals(150000.0, amt("1.5 lakh"))
        assertEquals(listOf(100000.0, 0.85), p("ram india laga 1 lakh 0.85 mein.").let { listOf(it.amount, it.rate) })
        assertEquals(4.5, p("ram india laga 2 lakh 4.30 mein").rate)
        assertNull(amt("sade"))
    }

    @Test fun petiAndFractions() {
        assertEquals(200000.0, amt("do peti"))
        assertEquals(100000.0, amt("peti"))
        assertEquals(125000.0, amt("sava peti"))
        assertEquals(125000.0, amt("सभापति"))
        assertEquals(25000.0, amt("quarter"))
        assertEquals(50000.0, amt("do quarter"))
        assertEquals(2500000.0, amt("quarter peti"))
        assertEquals(5000000.0, amt("do quarter peti"))
        assertEquals(5000000.0, amt("half peti"))   // a hundredfold, like quarter and paune
        assertEquals(75000.0, amt("paune"))
        assertEquals(7000.0, amt("lucky seven"))
        // the amount is counted in units (100 when the unit is not positive); the rate never is
        val b = p("ram india laga do peti 90 mein", 100.0)
        assertEquals(listOf(2000.0, 90.0), listOf(b.amount, b.rate))
        assertEquals(2000.0, p("ram india laga do peti", 0.0).amount)
        assertEquals(0.15, p("ram india laga 150", 1000.0).amount)
    }

    @Test fun meinPlacement() {
        // nearest number before "mein" is the rate, the largest of the rest the amount
        val b = p("ram 2 lakh 90 india laga 80 mein")
        assertEquals(listOf(200000.0, 80.0), listOf(b.amount, b.rate))
        // rate larger than the amount still goes by place
        assertEquals(listOf(50.0, 95.0), p("ram 50 india laga 95 mein").let { listOf(it.amount, it.rate) })
        // nothing before it: the nearest after it
        assertEquals(listOf(500000.0, 80.0), p("ram india laga mein 80 5 lakh").let { listOf(it.amount, it.rate) })
        assertEquals(listOf(500000.0, 80.0), p("ram india laga 80 में 5 लाख").let { listOf(it.amount, it.rate) })
        // without it: largest is the amount, the next the rate
        assertEquals(listOf(500000.0, 80.0), p("ram 80 india laga 5 lakh").let { listOf(it.amount, it.rate) })
        assertEquals(listOf(500000.0, null), p("ram india laga 5 lakh").let { listOf(it.amount, it.rate) })
    }

    @Test fun partyMarkerSideAndTeam() {
        // the number nearest the marker word is the party code, out of amount and rate
        val b = p("5 number 2 lakh india laga 80 mein")
        assertEquals(listOf("5", 200000.0, 80.0), listOf(b.party, b.amount, b.rate))
        assertEquals("ek", p("india kha ek number 2 lakh 80 mein").party)
        assertEquals("Ram", p("ram 2 lakh ind laga 80 mein").party)
        // a party never takes the team's word; the last plain word stands in for an unlisted party
        assertEquals("suresh", Voice.parse("suresh india kha 1 lakh 90 mein", teams, listOf("India"), 1.0).party)
        assertEquals("India", p("ram 2 lakh ind laga 80 mein").team)
        assertEquals("Australia", p("ram aus khaya 1 lakh").team)
        // a number word already taken as the amount is not the team it starts like ("saat" / "SA")
        assertEquals("India", Voice.parse("ram saat hazar india laga 80 mein", listOf("SA", "India"), parties, 1.0).team)
        assertEquals(listOf("L", "K", "K", "L", null), listOf("laga", "khaya", "lay", "back", "diya").map { p("ram india $it 1 lakh 80 mein").mode })
        assertEquals("L", p("ram india kha laga 1 lakh").mode)
    }

    @Test fun parseBestPicksTheFullestCandidate() {
        assertNull(Voice.parseBest(listOf(" ", ""), teams, parties, 1.0))
        val b = Voice.parseBest(listOf("india", "rohit 5 lakh india laga 80 mein", "rohit 5 lakh india laga 90 mein"), teams, parties, 1.0)!!
        assertEquals(Voice.Bet("L", 500000.0, 80.0, "India", "Rohit", "rohit 5 lakh india laga 80 mein"), b)
    }
}
