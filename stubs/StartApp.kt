/*
 * The start command (see README): starts the stand-ins from stubs/seed.json, points the app's
 * settings at them, opens the launcher activity (BookPageActivity) under Robolectric and prints
 * what its screen holds. With -Dstart.user and -Dstart.pass it signs in through the form first.
 */
package stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.gardetia.book.BookPageActivity
import com.gardetia.book.Prefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val (supa, odds) = Seed.start("stubs/seed.json")
        val app = RuntimeEnvironment.getApplication()
        Prefs.set(app, "supa_url", supa.start()); Prefs.set(app, "supa_key", supa.anonKey)
        Prefs.set(app, "relay_url", odds.start()); Prefs.set(app, "firestore_url", odds.start())
        var a: android.app.Activity = Robolectric.buildActivity(BookPageActivity::class.java).setup().get()
        val user = System.getProperty("start.user", "")
        if (user.isNotEmpty()) {
            val fields = all(a.window.decorView).filterIsInstance<EditText>()
            fields[0].setText(user); fields[1].setText(System.getProperty("start.pass", ""))
            all(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Log in" }.performClick()
        }
        // let the background loads post their results; an agent's login opens the agent's book
        settle()
        shadowOf(a).nextStartedActivity?.let { next ->
            a = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
            settle()
        }
        println("──── screen ────")
        for (v in all(a.window.decorView)) if (v is TextView && v.isShown) {
            val t = v.text.toString().ifEmpty { if (v is EditText) "[${v.hint}]" else "" }
            if (t.isNotBlank()) println(t)
        }
        supa.stop(); odds.stop()
    }

    private fun settle() {
        val end = System.currentTimeMillis() + 4000
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
}
