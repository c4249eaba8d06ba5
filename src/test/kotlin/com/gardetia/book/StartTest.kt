/*
 * Starts the launcher activity under Robolectric and checks that a first start shows the sign-in
 * form: its heading, exactly two text fields and a "Log in" button.
 */
package com.gardetia.book

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun launcherShowsSignInForm() {
        val a = Robolectric.buildActivity(BookPageActivity::class.java).setup().get()
        val texts = Ui.texts(a.window.decorView)
        // On failure, every text on the screen is printed.
        assert("Sign in to your book" in texts) { texts.toString() }
        assertEquals(2, Ui.all(a.window.decorView).count { it is EditText })
        assert(Ui.all(a.window.decorView).any { it is Button && it.text == "Log in" })
    }
}
