package com.fenberix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * The automatic Drive backup that DriveBackupSchedule enqueues: one DriveBackupRun for the
 * generation the request was scheduled with, its outcome mapped to WorkManager's result.
 */
class DriveBackupWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
    /** Written on the worker thread and read by onStopped, which cancels the request in flight. */
    @Volatile
    private var remote: DriveBackupRemote? = null

    override fun doWork(): Result {
        val context = applicationContext
        // A request without a generation matches no stored state, so the run ends without work.
        val generation = inputData.getLong(DriveBackupSchedule.GENERATION, -1L)
        val outcome = DriveBackupRun(
            DriveBackupStore(context),
            token = { GoogleDriveAccess.token(context, it) },
            remote = { token -> DriveBackupClient(token).also { remote = it } },
            capture = { AppBackup.capture(context) },
            invalidate = { GoogleDriveAccess.invalidate(context, it) },
            stopped = { isStopped },
            activeWifi = { activeWifi(context) },
        ).run(generation, runAttemptCount)
        remote = null
        return when (outcome) {
            DriveBackupRun.Outcome.SUCCESS -> Result.success()
            DriveBackupRun.Outcome.RETRY -> Result.retry()
            DriveBackupRun.Outcome.FAILURE -> Result.failure()
        }
    }

    override fun onStopped() {
        remote?.cancel()
    }

    companion object {
        /** The screens' name for DriveBackupSchedule.schedule: the same periodic request. */
        fun schedule(context: Context, state: DriveBackupState) = DriveBackupSchedule.schedule(context, state)

        /** Whether the active network goes over Wi-Fi (the "Wi-Fi only" setting). */
        private fun activeWifi(context: Context): Boolean {
            val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }
    }
}
