/*
 * Drives the voice trade-entry screen under Robolectric. The hear helper opens the screen, waits
 * until it reports listening, hands the shadow speech recogniser a result list or an error code,
 * and drains the main looper so the screen can parse the words. Assertions then read the parsed
 * fields from the view tree, press Save and check the trading_entries rows. For a good bet, those
 * rows are also fed into the GT calculation.
 */
package com.gardetia.book

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MicActivityTest {
    private lateinit var b: Backend
    private var mid = ""

    @Before fun up() {
        b = Backend(); b.signIn("owner@book.in", "owner123")
        shadowOf(b.app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Two open matches exist. The session_id check below requires the trade to land on the
        // later-dated one captured in mid, so this older one must be passed over.
        b.row("trading_sessions", "name" to "Old", "team1" to "Pak", "team2" to "Eng", "result" to "", "trade_date" to "2026-12-01")
        mid = b.row("trading_sessions", "name" to "", "teams" to JSONArray(listOf("India", "Australia")), "result" to "", "trade_date" to "2026-12-16").getString("id")
        b.row("parties", "name" to "Rohit")
    }
    @After fun down() = b.stop()

    /** opens the screen, waits until it listens, then hands the recogniser's result (or error) to it */
    private fun hear(vararg said: String, error: Int? = null): MicActivity {
        val a = Robolectric.buildActivity(MicActivity::class.java).setup().get()
        // The latest shadow recogniser is fetched only after the screen reports listening, so the
        // result goes to the recogniser it started.
        Ui.waitFor { MicActivity.active }
        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        if (error != null) rec.triggerOnError(error)
        else rec.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*said)) })
        shadowOf(Looper.getMainLooper()).idle()
        // Every result or error must leave the screen no longer listening.
        assertFalse(MicActivity.active)
        return a
    }
    private fun texts(a: MicActivity) = Ui.texts(a.window.decorView)
    private fun save(a: MicActivity) { Ui.withText(a.window.decorView, "Save trade")!!.performClick(); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun spokenBetShowsAndSavesATradeThatCountsInGt() {
        // The expected fields come from the second candidate: "5 lakh" becomes amount 500000 and
        // "80 mein" becomes rate 80.
        val a = hear("india", "rohit 5 lakh india laga 80 mein")
        assertTrue(texts(a).toString(), "Side: L\nAmount: 500000\nRate: 80\nTeam: India\nParty: Rohit" in texts(a))
        save(a)
        // Saving finishes the screen asynchronously, so the test waits for that before reading the
        // toast and the table.
        Ui.waitFor { a.isFinishing }
        assertEquals("Trade saved ✓", ShadowToast.getTextOfLatestToast())
        val rows = b.supa.rows("trading_entries")
        assertEquals(1, rows.size)
        val t = rows[0]
        // The rate shown as 80 is stored as 0.8.
        assertEquals(listOf(mid, "Rohit", "India", "L", 500000.0, 0.8),
            listOf(t.getString("session_id"), t.getString("party_name"), t.getString("team"), t.getString("mode"), t.getDouble("qty"), t.getDouble("rate")))
        // L on India for a plain party: India gets qty × rate, Australia −qty
        val gt = Calc.gtTrue(listOf("India", "Australia"), JSONArray(rows), JSONArray(b.supa.rows("parties")), JSONArray())
        // With qty 500000 and rate 0.8, India gets 500000 × 0.8 = 400000 and Australia gets
        // −500000.
        assertEquals(listOf(400_000.0, -500_000.0), gt.toList())
    }

    @Test fun speechWithoutAUsableBetIsNotSaved() {
        // Each case names what the words lack. After Save, that message must remain on screen and
        // the screen must not finish.
        for ((said, msg) in listOf("rohit india laga" to "Missing: amount, rate", "rohit 5 lakh india 80 mein" to "Missing: side",
                "   " to "Nothing heard")) {
            val a = hear(said)
            assertTrue(said, msg in texts(a))
            save(a)
            assertTrue(msg in texts(a)); assertFalse(a.isFinishing)
        }
        val a = hear(error = SpeechRecognizer.ERROR_NO_MATCH)
        save(a)
        assertTrue("Nothing heard" in texts(a))
        // The pause gives any background save time to write before the table is checked to be
        // empty.
        Thread.sleep(300)
        assertEquals(0, b.supa.rows("trading_entries").size)
    }
}
