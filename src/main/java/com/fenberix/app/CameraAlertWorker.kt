/*
 * Runs one alert check from WorkManager unless the monitor service is already polling. It retries
 * when the check returns false or throws, and records a network diagnostic when it throws.
 */
package com.fenberix.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class CameraAlertWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    override fun doWork(): Result {
        return runCatching {
            if (CameraAlertMonitorService.running) return@runCatching Result.success()
            if (CameraNotifications.check(applicationContext) { isStopped }) Result.success() else Result.retry()
        }.getOrElse {
            CameraNotifications.diagnostic(applicationContext, "NETWORK")
            Result.retry()
        }
    }
}
