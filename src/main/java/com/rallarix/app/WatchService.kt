package com.rallarix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import app.rallarix.EngineClient
import app.ui.WatchTask

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Keeps the session in the background: WatchTask polls the engine on the worker and WatchTick
 * schedules the next poll or stops the service.
 */
class WatchService : Service() {
    lateinit var phone: EngineClient

    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /** Failed fetches in a row. */
    @JvmField var failedPolls = 0
    @JvmField var stopped = false

    /** Forces a poll now; WatchTick posts it again for the next one. */
    @JvmField val pollTask = WatchTask(this, 1)

    fun getApp(): WhApp = application as WhApp

    override fun onCreate() {
        super.onCreate()
        phone = EngineClient(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopped = false
        pollTask.run()
        return START_STICKY
    }

    override fun onDestroy() {
        stopped = true
        mainHandler.removeCallbacks(pollTask)
        worker.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    fun buildStatusNotification(title: String, text: String?): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_wifi)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    /** Shows the ongoing status notification and keeps the service in the foreground. */
    fun postNotification(n: Notification) {
        mainHandler.post { if (!stopped) startForeground(STATUS_ID, n) }
    }

    /** A one-off alert (2 = time almost over, 3 = time over), kept as a notice for the bell too. */
    fun showAlert(title: String, id: Int, text: String) {
        phone.addNotice(title, text, if (id == 2) "warn" else "over")
        getSystemService(NotificationManager::class.java).notify(
            id,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_clock)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build()
        )
    }

    companion object {
        const val STATUS_ID = 1
        private const val CHANNEL = "status"
    }
}
