package com.fenberix.app

import android.content.Context
import org.json.JSONObject

/**
 * The Google Drive backup settings (account, password, schedule, last outcome) in
 * "drive-backup.enc", kept and keyed like the other encrypted stores (EncryptedStoreFile). The
 * plaintext is {"version": 1, "account", "password", "automatic", "weekly", "wifiOnly",
 * "lastSuccess", "error", "generation"}. Reads and writes hold [operationMonitor], which callers
 * also hold across a whole Drive job so a settings change cannot land in the middle of it.
 */
internal class DriveBackupStore(context: Context) {
    private val file = EncryptedStoreFile(
        context,
        "drive-backup.enc",
        "com.fenberix.app.DriveBackup.v1",
        "Fenberix Drive backup v1".toByteArray(),
        MAX_BYTES,
    )

    /** The default state (no account) when nothing is stored; an unreadable file throws IOException. */
    fun load(): DriveBackupState = synchronized(operationMonitor) {
        file.read { plain ->
            val root = backupJson(plain, MAX_BYTES)
            backupKeys(root, KEYS)
            require(root.get("version") == 1)
            DriveBackupState(
                account = root.getString("account"),
                password = root.getString("password"),
                automatic = root.getBoolean("automatic"),
                weekly = root.getBoolean("weekly"),
                wifiOnly = root.getBoolean("wifiOnly"),
                lastSuccess = root.getLong("lastSuccess"),
                error = root.getString("error"),
                generation = root.getLong("generation"),
            ).also(::validate)
        } ?: DriveBackupState()
    }

    fun save(state: DriveBackupState) = synchronized(operationMonitor) {
        validate(state)
        file.write(
            JSONObject()
                .put("version", 1)
                .put("account", state.account)
                .put("password", state.password)
                .put("automatic", state.automatic)
                .put("weekly", state.weekly)
                .put("wifiOnly", state.wifiOnly)
                .put("lastSuccess", state.lastSuccess)
                .put("error", state.error)
                .put("generation", state.generation)
                .toString().toByteArray(Charsets.UTF_8),
        )
    }

    /** Forgets the account and its settings: a later load gives the default state. */
    fun clear() = synchronized(operationMonitor) { file.delete() }

    /**
     * True while the stored account and generation are still those of [expected]. Status writes
     * (lastSuccess, error) leave the generation alone, so they do not make a job stale.
     */
    fun isCurrent(expected: DriveBackupState): Boolean = synchronized(operationMonitor) {
        val stored = load()
        stored.account == expected.account && stored.generation == expected.generation
    }

    /** Stores change(latest) only while [expected] is current; false when it is not. */
    fun updateIfCurrent(expected: DriveBackupState, change: (DriveBackupState) -> DriveBackupState): Boolean =
        synchronized(operationMonitor) {
            if (!isCurrent(expected)) return false
            save(change(load()))
            true
        }

    companion object {
        /** Held by every read-modify-write of the Drive settings and by each Drive job as a whole. */
        val operationMonitor = Any()

        private const val MAX_BYTES = 16 * 1024
        private val KEYS = setOf(
            "version", "account", "password", "automatic", "weekly", "wifiOnly", "lastSuccess", "error", "generation",
        )

        /**
         * Throws IllegalArgumentException for a state no screen could have stored: an account that
         * DriveBackupPasswords could not bind, a password outside the form's 12 to 1024 characters,
         * an unknown error code or a negative time or generation. Empty account and password are
         * the unconfigured state.
         */
        fun validate(state: DriveBackupState) {
            require(
                state.account.isEmpty() ||
                    (state.account.isNotBlank() && state.account.length <= 320 &&
                        state.account == state.account.trim() && state.account.none(Char::isISOControl)),
            )
            require(state.password.isEmpty() || state.password.length in 12..1024)
            require(state.error in DriveBackupError.values)
            require(state.lastSuccess >= 0L && state.generation >= 0L)
        }
    }
}
