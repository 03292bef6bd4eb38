/*
 * Runs a foreground service that polls for camera alerts every 20 seconds and stops itself once
 * the premium, notification-setting, permission or source checks fail. onStartCommand posts an
 * ongoing notification with a stop action, then schedules the poll and a 345-minute shutoff on a
 * single-thread executor, only once per service instance. The running flag is set on start and
 * cleared on destroy. It lets an in-progress check quit and lets the worker skip its own poll
 * while the service is active.
 */
package com.fenberix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class CameraAlertMonitorService : Service() {
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var polling: ScheduledFuture<*>? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notifications = CameraNotifications
        // A stop intent or any failed gate ends the service before startForeground is called.
        if (intent?.action == STOP || !PremiumRuntime.allow(this, false, false) || !notifications.enabled(this) || !notifications.permitted(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.alert_monitor), NotificationManager.IMPORTANCE_LOW))
        }
        val intentFlags = PendingIntent.FLAG_IMMUTABLE
        val openApp = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), intentFlags)
        val stopAction = PendingIntent.getService(this, 1, Intent(this, CameraAlertMonitorService::class.java).setAction(STOP), intentFlags)
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(getString(R.string.alert_monitor))
            .setContentText(getString(R.string.alert_monitor_running))
            .setContentIntent(openApp)
            .setOngoing(true)
            .setSilent(true)
            .addAction(0, getString(R.string.alert_monitor_stop), stopAction)
            .build()
        // The data sync type is passed only on Android Q and later; earlier versions get 0.
        ServiceCompat.startForeground(this, 4201, notification, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)
        running = true
        // Stops a repeated start command from scheduling a second poll and a second shutoff.
        if (polling == null) {
            polling = executor.scheduleWithFixedDelay({
                if (!PremiumRuntime.allow(this, false, false) || !notifications.enabled(this) || !notifications.permitted(this) || !notifications.hasSources(this)) {
                    stopSelf()
                    return@scheduleWithFixedDelay
                }
                runCatching {
                    // The cancel lambda lets the check stop early once onDestroy clears running.
                    notifications.check(this, true) { !running }
                }.onFailure {
                    // The diagnostic is recorded only while the service is still running, so
                    // failures raised after shutdown are not reported.
                    if (running) notifications.diagnostic(this, "NETWORK")
                }
            }, 0, 20, TimeUnit.SECONDS)
            // Caps each monitoring session at 345 minutes.
            executor.schedule(Runnable { stopSelf() }, 345, TimeUnit.MINUTES)
        }
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    override fun onDestroy() {
        running = false
        // Interrupts a poll that is in progress before the executor is shut down.
        polling?.cancel(true)
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "camera-monitor"
        private const val STOP = "com.fenberix.app.STOP_MONITOR"
        @Volatile
        var running = false
            private set

        /**
         * Returns false instead of throwing when the system refuses to start the service.
         */
        fun start(context: Context) = runCatching {
            ContextCompat.startForegroundService(context, Intent(context, CameraAlertMonitorService::class.java))
            true
        }.getOrDefault(false)
    }
}
