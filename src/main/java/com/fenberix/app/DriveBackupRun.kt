/*
 * Runs one Drive backup pass while holding a lock shared through DriveBackupStore. It loads the
 * saved state and ignores runs whose generation is stale or whose policy is disabled. It then
 * fetches a token, opens the remote, checks the account, captures and encrypts the data, uploads
 * it and prunes. Before each stage it rechecks that the state is still current and that Wi-Fi
 * rules allow the transfer, returning SUCCESS when superseded. Errors become status codes written
 * back to the store, and a finally block zeroes the secret buffers and cancels the remote.
 */
package com.fenberix.app

import java.io.IOException

internal class DriveBackupRun(
    private val store: DriveBackupStore,
    private val token: (String) -> String,
    private val remote: (String) -> DriveBackupRemote,
    private val capture: () -> ByteArray,
    private val invalidate: (String) -> Unit,
    private val stopped: () -> Boolean,
    private val activeWifi: () -> Boolean,
    private val encrypt: (ByteArray, CharArray) -> ByteArray = BackupCipher::encrypt,
    private val now: () -> Long = System::currentTimeMillis
) {
    enum class Outcome { SUCCESS, RETRY, FAILURE }

    /**
     * A generation that differs from the stored one returns SUCCESS, so an outdated job ends
     * without a retry.
     */
    fun run(generation: Long, runAttemptCount: Int): Outcome =
        synchronized(DriveBackupStore.operationMonitor) {
            if (stopped()) return Outcome.SUCCESS
            val state = try {
                store.load()
            } catch (exception: Exception) {
                // If the state cannot be loaded, no status is written because no state is known to
                // update.
                return Outcome.FAILURE
            }
            if (!DriveBackupSchedule.policy(state).enabled || generation != state.generation) {
                return Outcome.SUCCESS
            }
            attempt(state, runAttemptCount)
        }

    private fun attempt(state: DriveBackupState, runAttemptCount: Int): Outcome {
        var token: String? = null
        var remote: DriveBackupRemote? = null
        // Marks the stages whose IO failures count as network failures
        var network = false
        // A non-null value means the upload finished, so later errors record CLEANUP and keep this
        // time as the last success.
        var uploaded: Long? = null
        var plaintext: ByteArray? = null
        var password: CharArray? = null
        var encrypted: ByteArray? = null
        return try {
            if (!isCurrent(state)) return Outcome.SUCCESS
            // A blocked transport asks for a retry until DriveBackupSchedule.retryAllowed refuses,
            // then gives FAILURE.
            if (!wifiAllowed(state)) return retryOrFinish(runAttemptCount)
            network = true
            token = this.token(state.account)
            if (!isCurrent(state)) return Outcome.SUCCESS
            if (!wifiAllowed(state)) return retryOrFinish(runAttemptCount)
            remote = this.remote(token)
            if (!isCurrent(state)) return Outcome.SUCCESS
            DriveBackupSchedule.requireAccount(state.account, remote.accountEmail())
            if (!isCurrent(state)) return Outcome.SUCCESS
            if (!wifiAllowed(state)) return retryOrFinish(runAttemptCount)
            // Capture and encryption are local, so their failures are stored as LOCAL and return
            // FAILURE, not RETRY.
            network = false
            plaintext = capture()
            if (!isCurrent(state)) return Outcome.SUCCESS
            password = state.password.toCharArray()
            encrypted = encrypt(plaintext, password)
            // Buffers are wiped as soon as they are no longer needed, and the finally block wipes
            // them again if an exception skipped this step.
            plaintext.fill(0)
            password.fill('\u0000')
            if (!isCurrent(state)) return Outcome.SUCCESS
            if (!wifiAllowed(state)) return retryOrFinish(runAttemptCount)
            network = true
            remote.upload(encrypted)
            uploaded = now()
            if (!isCurrent(state)) return Outcome.SUCCESS
            // Once the upload is done, losing Wi-Fi only skips pruning: the backup counts as a
            // success and records CLEANUP.
            if (!wifiAllowed(state)) {
                updateStatus(state, uploaded, DriveBackupError.CLEANUP)
                return Outcome.SUCCESS
            }
            remote.prune(5)
            if (!isCurrent(state)) return Outcome.SUCCESS
            updateStatus(state, uploaded, "")
            Outcome.SUCCESS
        } catch (exception: DriveBackupAccessException) {
            // If isCurrent throws, runCatching falls back to false, so the run is treated as
            // superseded.
            if (!runCatching { isCurrent(state) }.getOrDefault(false)) return Outcome.SUCCESS
            token?.let { runCatching { invalidate(it) } }
            runCatching { updateStatus(state, uploaded, DriveBackupError.AUTH) }
            Outcome.FAILURE
        } catch (exception: Exception) {
            if (!runCatching { isCurrent(state) }.getOrDefault(false)) return Outcome.SUCCESS
            if (uploaded != null) {
                runCatching { updateStatus(state, uploaded, DriveBackupError.CLEANUP) }
                return Outcome.SUCCESS
            }
            if (!runCatching { wifiAllowed(state) }.getOrDefault(false)) return retryOrFinish(runAttemptCount)
            runCatching {
                updateStatus(state, uploaded, if (network) DriveBackupError.NETWORK else DriveBackupError.LOCAL)
            }
            // For example, an IOException during upload stores NETWORK and retries, while any
            // other exception with network true stores NETWORK and fails.
            if (network && exception is IOException) retryOrFinish(runAttemptCount) else Outcome.FAILURE
        } finally {
            plaintext?.fill(0)
            password?.fill('\u0000')
            encrypted?.fill(0)
            // Errors from cancel are swallowed, so they cannot replace the outcome already chosen.
            remote?.let { runCatching { it.cancel() } }
        }
    }

    private fun isCurrent(state: DriveBackupState): Boolean = !stopped() && store.isCurrent(state)

    /**
     * When wifiOnly is false, activeWifi is never called.
     */
    private fun wifiAllowed(state: DriveBackupState): Boolean =
        !state.wifiOnly || DriveBackupSchedule.transportAllowed(state, activeWifi())

    private fun retryOrFinish(runAttemptCount: Int): Outcome =
        if (DriveBackupSchedule.retryAllowed(runAttemptCount)) Outcome.RETRY else Outcome.FAILURE

    /**
     * A null uploaded keeps the earlier lastSuccess, and an empty status clears the stored error;
     * the lambda checks stopped again and then returns latest unchanged.
     */
    private fun updateStatus(state: DriveBackupState, uploaded: Long?, status: String) {
        if (stopped()) return
        store.updateIfCurrent(state) { latest ->
            if (stopped()) latest else latest.copy(
            lastSuccess = uploaded ?: latest.lastSuccess,
            error = status
        ) }
    }
}
