/*
 * Ties a Drive backup password to a Binding, which holds the SHA-256 hex of the Drive account plus
 * a generation number, and carries that binding through Intent extras and saved Bundles. Readers
 * accept only a complete, well-formed binding and return null for anything else. Before and after
 * each decryption step, unlock reloads nothing but re-checks the loaded DriveBackupState against
 * the binding and the store, so a changed account or generation aborts with
 * DriveBackupAccessException. Lookups must run on an uninterrupted thread other than the main one,
 * and the password and intermediate buffers are zeroed on every exit.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import java.io.IOException
import java.io.InterruptedIOException
import java.security.MessageDigest

/** Carries a password only from its current Drive-account/generation binding to BackupCipher. */
object DriveBackupPasswords {
    private const val ORIGIN = "fenberix-drive-backup-password-origin"
    private const val DRIVE = "drive-v1"
    private const val ACCOUNT = "fenberix-drive-backup-account-hash"
    private const val GENERATION = "fenberix-drive-backup-generation"
    /**
     * Lowercase hex only, matching the %02x output of bind; 64 characters hold a 32-byte SHA-256
     * digest.
     */
    private val HASH = Regex("[0-9a-f]{64}")

    data class Binding(val accountHash: String, val generation: Long) {
        init {
            require(accountHash.length == 64 && HASH.matches(accountHash) && generation >= 0)
        }
    }

    fun bind(state: DriveBackupState): Binding {
        // Blank, padded, control-character or over-320-character accounts and negative generations
        // fail with IllegalArgumentException.
        require(
            state.account.isNotBlank() && state.account.length <= 320 &&
                state.account == state.account.trim() &&
                state.account.none(Char::isISOControl) && state.generation >= 0L
        )
        val bytes = state.account.toByteArray(Charsets.UTF_8)
        // The account bytes are zeroed even if digesting throws.
        val digest = try { MessageDigest.getInstance("SHA-256").digest(bytes) } finally { bytes.fill(0) }
        return try {
            // Each digest byte becomes two lowercase hex digits, for example 0x0a gives "0a", so
            // 32 bytes yield the 64 characters Binding requires.
            Binding(digest.joinToString("") { "%02x".format(it) }, state.generation)
        } finally {
            digest.fill(0)
        }
    }

    fun put(intent: Intent, binding: Binding) {
        intent
            .putExtra(ORIGIN, DRIVE)
            .putExtra(ACCOUNT, binding.accountHash)
            .putExtra(GENERATION, binding.generation)
    }

    /**
     * Missing extras give null, and any exception while reading them also gives null.
     */
    fun read(intent: Intent): Binding? = try {
        intent.extras?.let { read(it) }
    } catch (_: Exception) {
        null
    }

    fun save(bundle: Bundle, binding: Binding?) {
        // Null removes all three keys, so a later read of this bundle returns null.
        if (binding == null) {
            bundle.remove(ORIGIN)
            bundle.remove(ACCOUNT)
            bundle.remove(GENERATION)
        } else {
            bundle.putString(ORIGIN, DRIVE)
            bundle.putString(ACCOUNT, binding.accountHash)
            bundle.putLong(GENERATION, binding.generation)
        }
    }

    fun read(bundle: Bundle): Binding? = try {
        // Raw values go to parse, so a wrongly typed entry fails its checks and yields null.
        parse(bundle.get(ACCOUNT), bundle.get(GENERATION), bundle.get(ORIGIN))
    } catch (_: Exception) {
        null
    }

    /**
     * Requires the drive-v1 origin tag, a non-negative Long generation and a 64-character
     * lowercase hex hash; anything else gives null.
     */
    internal fun parse(accountHash: Any?, generation: Any?, origin: Any?) =
        if (origin == DRIVE && accountHash is String && generation is Long &&
            generation >= 0L && accountHash.length == 64 && HASH.matches(accountHash)
        ) Binding(accountHash, generation) else null

    @Throws(IOException::class)
    fun isCurrent(context: Context, binding: Binding): Boolean {
        workerOnly()
        return try {
            // Any failure while loading or comparing counts as not current, while workerOnly
            // errors still propagate.
            matches(binding, DriveBackupStore(context).load())
        } catch (_: Exception) {
            false
        }
    }

    /** Returns the decrypted backup only while the stored Drive identity still matches this binding. */
    @Throws(IOException::class)
    fun tryUnlock(context: Context, binding: Binding, encrypted: ByteArray): ByteArray? {
        workerOnly()
        val store = DriveBackupStore(context)
        return unlock(binding, encrypted, store::load, store::isCurrent, BackupCipher::decrypt) { AppBackup.validate(it) }
    }

    /** Password lookup must run off the main thread and stops once the thread is interrupted. */
    @Throws(IOException::class)
    private fun workerOnly() {
        if (Looper.myLooper() == Looper.getMainLooper()) throw IOException("Drive backup password lookup requires a worker thread")
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Drive backup password lookup cancelled")
    }

    /**
     * Re-derives the hash from the stored account and compares it in constant time with
     * MessageDigest.isEqual; an account that bind rejects makes the result false.
     */
    private fun matches(binding: Binding, state: DriveBackupState) =
        state.account.isNotBlank() && state.generation == binding.generation &&
            runCatching { bind(state) }.getOrNull()
                ?.let { MessageDigest.isEqual(it.accountHash.toByteArray(Charsets.US_ASCII), binding.accountHash.toByteArray(Charsets.US_ASCII)) } == true

    @Throws(IOException::class)
    internal fun unlock(
        binding: Binding,
        encrypted: ByteArray,
        load: () -> DriveBackupState,
        current: (DriveBackupState) -> Boolean,
        decrypt: (ByteArray, CharArray) -> ByteArray,
        validate: (ByteArray) -> Unit,
    ): ByteArray? {
        val state = load()
        requireCurrent(binding, state, current)
        // Sizes outside 60..BackupCipher.MAX_BYTES, such as a 59-byte blob, are rejected before
        // any decryption.
        if (state.password.isEmpty() || encrypted.size !in 60..BackupCipher.MAX_BYTES) {
            // Checked again so that a changed binding throws instead of returning null.
            requireCurrent(binding, state, current)
            return null
        }
        val password = state.password.toCharArray()
        var copy: ByteArray? = null
        var payload: ByteArray? = null
        var unlocked: ByteArray? = null
        return try {
            requireCurrent(binding, state, current)
            // decrypt receives a copy, which the finally block zeroes, leaving the caller's array
            // untouched.
            copy = encrypted.copyOf()
            payload = try {
                decrypt(copy, password)
            } catch (_: IOException) {
                // A decrypt IOException becomes null, unless the binding changed in the meantime.
                requireCurrent(binding, state, current)
                return null
            }
            requireCurrent(binding, state, current)
            try {
                validate(payload)
            } catch (_: Exception) {
                requireCurrent(binding, state, current)
                throw IOException("Invalid backup content")
            }
            requireCurrent(binding, state, current)
            unlocked = payload
            payload
        } finally {
            // The password is a char copy of the stored string and is zeroed on every exit path.
            password.fill('\u0000')
            copy?.fill(0)
            // Wipe the decrypted bytes unless they are handed to the caller.
            if (payload !== unlocked) payload?.fill(0)
        }
    }

    @Throws(DriveBackupAccessException::class, InterruptedIOException::class)
    private fun requireCurrent(binding: Binding, state: DriveBackupState, current: (DriveBackupState) -> Boolean) {
        // Interruption is checked first, so cancellation takes precedence over an access failure.
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Drive backup password lookup cancelled")
        // Both the hash comparison and the store's own current check must pass.
        if (!matches(binding, state) || !current(state)) throw DriveBackupAccessException()
    }
}
