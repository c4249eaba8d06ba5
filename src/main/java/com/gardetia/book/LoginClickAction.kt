/*
 * Handles the sign-in button. It checks that both fields are filled, shows progress, calls
 * Supa.login on the activity's executor, then enters the app by role or shows the error.
 */
package com.gardetia.book

import android.widget.EditText
import android.widget.TextView

/** Signs in on the background executor and enters the app by role on success. */
internal class LoginClickAction(
    private val user: EditText,
    private val pass: EditText,
    private val status: TextView,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val u = user.text.toString().trim()
        // The password is left untrimmed, so leading or trailing spaces stay part of it.
        val p = pass.text.toString()
        if (u.isEmpty() || p.isEmpty()) {
            status.text = "Enter username and password"
            return
        }
        status.setTextColor(activity.MUTED)
        status.text = "Signing in…"
        // Login runs on the executor, and every view update goes back to the main thread through
        // runOnUiThread.
        activity.exec.execute {
            try {
                Supa.login(activity, u, p)
                activity.runOnUiThread { activity.enterByRole() }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    status.setTextColor(activity.NEG)
                    status.text = "Login failed: ${e.message ?: ""}"
                }
            }
        }
    }
}
