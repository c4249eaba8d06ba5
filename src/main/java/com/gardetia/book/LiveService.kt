/*
 * Runs a foreground service that, every five seconds on the main thread, refreshes the widgets and
 * hands a summary computation to a single background thread whose result replaces the
 * notification. onStartCommand promotes the service with a placeholder notification and starts the
 * tick loop, and onDestroy stops the loop and the executor. The companion's running flag is shared
 * by the service and its callers, and it gates each notification post, so a summary that finishes
 * after a stop does not bring the notification back.
 */
package com.gardetia.book

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.concurrent.Executors

/** Live mode: a foreground service that keeps both widgets updating and shows
 *  WidgetRender.computeSummary's title and body in its notification. */
class LiveService : Service() {
    companion object {
        private const val CHANNEL = "live"
        private const val NOTE_ID = 7
        private const val EVERY_MS = 5000L
        /**
         * This is a single process-wide flag; isRunning ignores its context argument and just
         * reads it.
         */
        @Volatile private var running = false

        fun start(c: Context) { c.startForegroundService(Intent(c, LiveService::class.java)) }
        fun stop(c: Context) { running = false; c.stopService(Intent(c, LiveService::class.java)) }
        fun isRunning(c: Context): Boolean = running
    }

    private val handler = Handler(Looper.getMainLooper())
    private val exec = Executors.newSingleThreadExecutor()
    /**
     * The tick re-posts itself at its end, so the loop keeps going until removeCallbacks is called
     * on the handler.
     */
    private val tick = object : Runnable {
        override fun run() {
            WidgetRender.refreshAll(this@LiveService)
            exec.execute {
                // A failed summary still produces a notification, titled "Live" and showing the
                // exception message.
                val d = try { WidgetRender.computeSummary(this@LiveService) } catch (e: Exception) { WidgetRender.LiveData("Live", e.message ?: "") }
                // The post returns to the main thread, where running is checked again because the
                // service may have stopped while the summary was computed.
                handler.post { if (running) notifier().notify(NOTE_ID, note(d.title, d.body)) }
            }
            handler.postDelayed(this, EVERY_MS)
        }
    }

    private fun notifier() = getSystemService(NotificationManager::class.java)

    private fun note(title: String, body: String): Notification =
        Notification.Builder(this, CHANNEL).setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title).setContentText(body).setStyle(Notification.BigTextStyle().bigText(body))
            .setOngoing(true).build()

    override fun onCreate() {
        super.onCreate()
        notifier().createNotificationChannel(NotificationChannel(CHANNEL, "Live mode", NotificationManager.IMPORTANCE_LOW))
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTE_ID, note("Live", "Updating…"))
        // Removing any pending tick first means a repeated start command restarts the loop rather
        // than running two loops side by side.
        handler.removeCallbacks(tick); handler.post(tick)
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        handler.removeCallbacks(tick)
        // shutdown lets an already queued summary finish; its notification is then dropped by the
        // running check.
        exec.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
