/*
 * Each test builds BookPageActivity against a fresh Backend, fills the sign-in form's two EditText
 * fields, taps Log in and waits on the main looper. A page counts as booked once Log out is shown
 * and some text starts with "updated ". Session state is checked through Prefs, where the access
 * token must be empty after a failed login, a logout and a kick from another device.
 */
package com.gardetia.book

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Sign-in, logout, kick and the update check of the book page. */
@RunWith(RobolectricTestRunner::class)
class BookPageAuthTest {
    private lateinit var b: Backend
    @Before fun setUp() { b = Backend() }
    @After fun tearDown() = b.stop()

    /**
     * The optional intent lets a test pass the sub_view extra.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(BookPageActivity::class.java, intent).setup().get()
    private fun root(a: BookPageActivity) = a.window.decorView
    private fun logIn(a: BookPageActivity, u: String, p: String) {
        // The first two EditTexts in tree order are taken as username and password.
        val f = Ui.all(root(a)).filterIsInstance<EditText>(); f[0].setText(u); f[1].setText(p)
        Ui.withText(root(a), "Log in")!!.performClick()
    }
    private fun booked(a: BookPageActivity) = Ui.withText(root(a), "Log out")?.isShown == true &&
        Ui.texts(root(a)).any { it.startsWith("updated ") }

    @Test fun ownerSignInOpensTheBook() {
        b.user("owner@books.local", "owner123")
        val a = start(); logIn(a, "owner", "owner123")
        Ui.waitFor { booked(a) }
        assertEquals("owner@books.local", Prefs.get(a, "user"))
    }

    @Test fun agentSignInGoesToAgentBook() {
        b.user("ravi@agents.local", "agent123")
        val a = start(); logIn(a, "ravi", "agent123")
        // An agent's sign-in closes this page and starts AgentBookActivity instead of opening the
        // book.
        Ui.waitFor { a.isFinishing }
        assertEquals(AgentBookActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun signInErrorsShowUnderTheButton() {
        b.user("owner@books.local", "owner123")
        val a = start(); logIn(a, "owner", "")
        // The empty-password error is checked without waiting, so it is expected to appear at
        // once.
        assert(Ui.withText(root(a), "Enter username and password") != null)
        logIn(a, "owner", "wrong")
        Ui.waitFor { Ui.withText(root(a), "Login failed: Invalid login credentials") != null }
        assertEquals("", Prefs.token(a))
    }

    @Test fun logoutAsksThenReturnsToSignIn() {
        b.signIn("owner@books.local", "owner123")
        val a = start(); Ui.waitFor { booked(a) }
        Ui.withText(root(a), "Log out")!!.performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Log out?", shadowOf(d).title)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Ui.waitFor { Ui.withText(root(a), "Sign in to your book") != null }
        assertEquals("", Prefs.token(a))
    }

    @Test fun signingInOnAnotherDeviceKicksThisOne() {
        b.signIn("owner@books.local", "owner123")
        val a = start(); Ui.waitFor { booked(a) }
        // the same account signs in on another device
        val c = URL(Prefs.url(a) + "/auth/v1/token?grant_type=password").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("apikey", Prefs.key(a))
        c.outputStream.use { it.write("""{"email":"owner@books.local","password":"owner123"}""".toByteArray()) }
        assertEquals(200, c.responseCode)
        // the session check is throttled to once per 30 s; the refresh chain runs meanwhile
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Ui.waitFor { Ui.withText(root(a), "Sign in to your book") != null }
        assertEquals("Signed in on another device", ShadowToast.getTextOfLatestToast())
        assertEquals("", Prefs.token(a))
    }

    @Test fun updateCheckOffersNewerVersionButNotInSubView() {
        @Suppress("DEPRECATION")
        val mine = b.app.packageManager.getPackageInfo(b.app.packageName, 0).versionCode
        // A version_code one above the installed build makes this row the newer version.
        b.row("app_version", "version_code" to mine + 1, "url" to "https://example.com/app.apk")
        b.signIn("owner@books.local", "owner123")
        val sub = start(Intent(b.app, BookPageActivity::class.java).putExtra("sub_view", true))
        Ui.waitFor { Ui.texts(root(sub)).any { it.startsWith("updated ") } }
        // Gives Updater's thread time to finish and post before checking that the sub view showed
        // no dialog.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        val a = start()
        // The same row now raises the dialog on a plain start.
        Ui.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Update available", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        Ui.waitFor { booked(a) }   // the dialog never keeps the book from opening
    }
}
