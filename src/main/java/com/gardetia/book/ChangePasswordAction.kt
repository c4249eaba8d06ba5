/*
 * Checks a new password and its repeat on the UI thread, then runs Supa.changePassword on
 * activity.exec. The outcome comes back through runOnUiThread: a toast and backToMore on success,
 * or a red status message.
 */
package com.gardetia.book

import android.widget.EditText
import android.widget.TextView

/** Password badlo (dono fields match hone chahiye). */
internal class ChangePasswordAction(
    private val passwordInput: EditText,
    private val repeatInput: EditText,
    private val statusView: TextView,
    private val activity: MainActivity,
) : () -> Unit {
    override operator fun invoke() {
        val p1 = passwordInput.text.toString()
        val p2 = repeatInput.text.toString()
        // The length check runs before the match check, so "abc" against "xyz" reports the length
        // error. The raw text is measured without trimming, so "ab  " counts as four characters.
        if (p1.length < 4) { statusView.setTextColor(activity.NEG); statusView.text = "Use at least 4 characters"; return }
        if (p1 != p2) { statusView.setTextColor(activity.NEG); statusView.text = "Passwords don't match"; return }
        statusView.setTextColor(activity.MUTED); statusView.text = "Changing…"
        activity.exec.execute {
            try {
                // Only p1 is sent, because it is known to equal p2 by this point.
                Supa.changePassword(activity, p1)
                activity.runOnUiThread { activity.toast("Password changed ✓"); activity.backToMore() }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    statusView.setTextColor(activity.NEG); statusView.text = "Failed: ${e.message}"
                }
            }
        }
    }
}
