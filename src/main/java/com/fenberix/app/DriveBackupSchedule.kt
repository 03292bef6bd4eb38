/*
 * Converts a backup state into a periodic WorkManager job. policy validates the state and derives
 * whether backup is enabled, how often it runs and its network and battery constraints. schedule
 * then either cancels the job or enqueues it under one unique name. The remaining helpers check
 * the transport, the account and retry attempts.
 */
package com.fenberix.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object DriveBackupSchedule {
  const val UNIQUE_NAME = "fenberix-drive-backup"
  const val GENERATION = "configuration-generation"

  data class Policy(val enabled: Boolean, val hours: Long, val network: NetworkType, val batteryNotLow: Boolean)

  fun policy(state: DriveBackupState): Policy {
    DriveBackupStore.validate(state)
    /**
     * Enabling needs automatic on, a non-empty account and password, and an error other than AUTH;
     * weekly gives 24 × 7 = 168 hours, otherwise 24.
     */
    return Policy(
      enabled = state.automatic && state.account.isNotEmpty() && state.password.isNotEmpty() && state.error != DriveBackupError.AUTH,
      hours = if (state.weekly) 24L * 7 else 24L,
      network = if (state.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED,
      batteryNotLow = true,
    )
  }

  /**
   * True when wifi isn't required, or when it is required and wifi is active.
   */
  fun transportAllowed(state: DriveBackupState, activeWifi: Boolean) = !state.wifiOnly || activeWifi
  /**
   * Throws when no account is expected or the actual one differs; an empty expected account
   * rejects every input.
   */
  @Throws(DriveBackupAccessException::class)
  fun requireAccount(expected: String, actual: String) { if (expected.isEmpty() || actual != expected) throw DriveBackupAccessException() }

  fun schedule(context: Context, state: DriveBackupState) {
    val policy = policy(state)
    val work = WorkManager.getInstance(context)
    // A disabled policy cancels any job queued under the unique name instead of enqueuing a new
    // one.
    if (!policy.enabled) {
      work.cancelUniqueWork(UNIQUE_NAME)
      return
    }
    val constraints = Constraints.Builder()
      .setRequiredNetworkType(policy.network)
      .setRequiresBatteryNotLow(policy.batteryNotLow)
      .build()
    // The request carries the state's generation as input data, under the GENERATION key.
    val request = PeriodicWorkRequestBuilder<DriveBackupWorker>(policy.hours, TimeUnit.HOURS)
      .setConstraints(constraints)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
      .setInputData(Data.Builder().putLong(GENERATION, state.generation).build())
      .build()
    // UPDATE applies this request to an existing job of the same name rather than keeping the old
    // one or adding a second job.
    work.enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
  }

  /**
   * True only for attempt counts 0 and 1; counts of 2 or more, and negative counts, return false.
   */
  fun retryAllowed(runAttemptCount: Int) = runAttemptCount in 0..1
}
