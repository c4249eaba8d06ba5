package com.gardetia.book

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri

/** Checks for an app update on start: the newest app_version row against this build's version
 *  code, off the UI thread; a newer one offers its download link. Never keeps the book from opening. */
object Updater {
    fun check(a: Activity) {
        Thread {
            try {
                val rows = Supa.getArray(a, "app_version?select=version_code,url&order=version_code.desc&limit=1")
                if (rows.length() == 0) return@Thread
                val latest = rows.getJSONObject(0)
                @Suppress("DEPRECATION")
                val mine = a.packageManager.getPackageInfo(a.packageName, 0).versionCode
                if (latest.optInt("version_code", 0) <= mine) return@Thread
                val url = latest.optString("url")
                a.runOnUiThread {
                    if (a.isFinishing) return@runOnUiThread
                    AlertDialog.Builder(a).setTitle("Update available")
                        .setMessage("A new version of the app is ready.")
                        .setNegativeButton("Later", null)
                        .setPositiveButton("Update") { _, _ -> a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                        .show()
                }
            } catch (e: Exception) {}
        }.start()
    }
}
