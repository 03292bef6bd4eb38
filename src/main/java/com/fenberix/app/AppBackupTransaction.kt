/*
 * Makes a group of writes to a fixed set of private files and shared preferences all-or-nothing by
 * saving their previous state in an encrypted journal first. commit snapshots the named files and
 * preference keys and writes the snapshot through an AtomicFile, encrypted with an Android
 * Keystore AES-GCM key. It then runs the writes in order and deletes the journal on success, or
 * restores the snapshot if a write throws. recover is for a journal left behind by an interrupted
 * commit: it decrypts and reapplies the journal, then clears it, and commit refuses to start while
 * any journal file exists.
 */
package com.fenberix.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class AppBackupTransaction(
    private val context: Context,
    private val beforeWrite: (Int) -> Unit = {},
) {
    // AtomicFile keeps ".bak" and ".new" siblings next to this file, which is why the journal
    // checks below cover three paths.
    private val journal = AtomicFile(File(context.noBackupFilesDir, "app-backup-rollback.enc"))
    private val alias = "com.fenberix.app.backup.rollback.v1"
    // Bound into every encryption as associated data, so decryption fails unless the same bytes
    // are supplied.
    private val aad = "Fenberix backup rollback v1".toByteArray(Charsets.UTF_8)
    // Each base name is allowed along with its ".bak" and ".new" variants, so the set holds at
    // most nine names.
    private val fileNames = listOf(
        "tv-config.enc",
        "bridge-connections.enc",
        EventReviewStore.fileName(context),
    ).flatMap { listOf(it, "$it.bak", "$it.new") }.toSet()

    // Accepts only allow-listed names that resolve directly inside noBackupFilesDir and are not
    // directories; the canonical comparison rejects a name that is a symlink.
    private fun local(name: String): File {
        require(name in fileNames)
        val root = context.noBackupFilesDir.canonicalFile
        val file = File(root, name)
        require(file.canonicalFile == File(root, name))
        require(!file.exists() || file.isFile)
        return file
    }

    // Returns the existing key; a new one is generated only when create is true, so loading a
    // journal without its key fails instead of making a key that could never decrypt it.
    private fun key(create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        check(create) { "Backup rollback key unavailable" }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    // Applies the same symlink and non-directory checks as local to the journal and both of its
    // AtomicFile siblings.
    private fun checkJournalPath() {
        val root = context.noBackupFilesDir.canonicalFile
        listOf("", ".bak", ".new").forEach {
            val file = File(root, journal.baseFile.name + it)
            require(file.canonicalFile == File(root, file.name) && (!file.exists() || file.isFile))
        }
    }

    // Any one of the three journal files counts as an unfinished transaction.
    private fun exists() = listOf("", ".bak", ".new").any {
        File(journal.baseFile.path + it).exists()
    }

    // Fails once the running total would pass limit; e.g. with limit 10000, a first read of 8192
    // fits, but a second read of 2000 fails because only 1808 bytes remain.
    private fun InputStream.readLimited(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val count = read(buffer)
            if (count < 0) return output.toByteArray()
            require(count > 0 && count <= limit - output.size())
            output.write(buffer, 0, count)
        }
    }

    private fun File.read(limit: Int) = inputStream().use { it.readLimited(limit) }

    // Validates a value by decoding it with the backup parsers for its store, throwing on an
    // unknown store or a malformed value; null values skip decoding.
    private fun checkPref(preferences: String, key: String, value: Any?) {
        when (preferences) {
            "camera-catalog" -> {
                require(key == "catalog")
                (value as String?)?.let(CameraCatalog::decode)
            }

            "fenberix-settings" -> checkBackupAppearancePreference(key, value)

            "fenberix-ha-dashboard" -> {
                if (key == "common-duplicates-v1") {
                    (value as String?)?.let(::backupMaisonDuplicates)
                } else {
                    val columns = backupDashboardLocalColumns(key)
                    (value as String?)?.let { backupDashboard(it, columns) }
                }
            }

            else -> error("Invalid rollback preference store")
        }
    }

    private fun snapshot(
        backupFiles: Set<String>,
        backupPreferences: Map<String, Set<String>>,
    ): JSONObject {
        // A file that does not exist is saved as JSON null, so rollback deletes it.
        val files = JSONObject().apply {
            backupFiles.forEach { name ->
                val file = local(name)
                val bytes = if (file.exists()) file.read(16 * 1024 * 1024) else null
                put(name, bytes?.toByteString()?.base64() ?: JSONObject.NULL)
                // Zeroes the raw bytes once they are encoded; the Base64 string stays in the
                // snapshot.
                bytes?.fill(0)
            }
        }
        val preferences = JSONObject().apply {
            backupPreferences.forEach { (name, requestedKeys) ->
                val keys = if (name == "fenberix-settings") {
                    TransferAppearance.affectedKeys(requestedKeys)
                } else {
                    requestedKeys
                }
                val store = context.getSharedPreferences(name, Context.MODE_PRIVATE)
                put(name, JSONObject().apply {
                    keys.forEach { key ->
                        val value = store.all[key]
                        // Values are checked here because rollback rejects any value that fails
                        // checkPref, so an unrestorable snapshot fails before any write runs.
                        checkPref(name, key, value)
                        put(key, value ?: JSONObject.NULL)
                    }
                })
            }
        }
        return JSONObject().put("version", 1).put("files", files).put("preferences", preferences)
    }

    // Stored layout is the IV followed by the ciphertext and tag; loadJournal takes the first 12
    // bytes as the IV.
    private fun writeJournal(snapshot: JSONObject) {
        checkJournalPath()
        val plaintext = snapshot.toString().toByteArray(Charsets.UTF_8)
        require(plaintext.size <= 16 * 1024 * 1024)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is supplied, so the cipher generates one, and cipher.iv reads it back.
            cipher.init(Cipher.ENCRYPT_MODE, key(true))
            cipher.updateAAD(aad)
            val value = cipher.iv + cipher.doFinal(plaintext)
            val output = journal.startWrite()
            try {
                output.write(value)
                journal.finishWrite(output)
            } catch (error: Exception) {
                // Discards the partial write and leaves any earlier journal unchanged.
                journal.failWrite(output)
                throw error
            } finally {
                value.fill(0)
            }
        } finally {
            plaintext.fill(0)
        }
    }

    private fun loadJournal(): JSONObject {
        checkJournalPath()
        // Payload limit plus the 12-byte IV and 16-byte GCM tag.
        val encoded = journal.openRead().use { it.readLimited(16 * 1024 * 1024 + 28) }
        // The smallest accepted size, 29, is the 12-byte IV plus the 16-byte tag plus at least one
        // ciphertext byte.
        require(encoded.size in 29..(16 * 1024 * 1024 + 28))
        var plaintext: ByteArray? = null
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(false),
                GCMParameterSpec(128, encoded.copyOfRange(0, 12)),
            )
            cipher.updateAAD(aad)
            // doFinal checks the GCM tag, so a journal that was altered or made under another key
            // throws here.
            plaintext = cipher.doFinal(encoded.copyOfRange(12, encoded.size))
            return backupJson(plaintext)
        } finally {
            encoded.fill(0)
            plaintext?.fill(0)
        }
    }

    // Everything is decoded and checked before any file or preference changes, so a malformed
    // journal throws without touching state.
    private fun rollback(saved: JSONObject) {
        backupKeys(saved, setOf("version", "files", "preferences"))
        require(saved.get("version") == 1)
        val savedFiles = saved.getJSONObject("files")
        require(savedFiles.length() <= fileNames.size)
        val files = savedFiles.keys().asSequence().associateWith { name ->
            local(name)
            if (savedFiles.isNull(name)) null else {
                requireNotNull(savedFiles.getString(name).decodeBase64())
                    .toByteArray()
                    .also { require(it.size <= 16 * 1024 * 1024) }
            }
        }
        val savedPreferences = saved.getJSONObject("preferences")
        val preferences = savedPreferences.keys().asSequence().associateWith { name ->
            val group = savedPreferences.getJSONObject(name)
            require(group.length() <= if (name == "fenberix-ha-dashboard") 1921 else 512)
            group.keys().asSequence().associateWith { key ->
                (if (group.isNull(key)) null else group.get(key)).also {
                    checkPref(name, key, it)
                }
            }
        }
        try {
            files.forEach { (name, bytes) ->
                val file = local(name)
                if (bytes == null) {
                    // A null entry means the file did not exist at snapshot time, so it is
                    // deleted.
                    check(!file.exists() || file.delete())
                } else {
                    FileOutputStream(file).use {
                        it.write(bytes)
                        // Syncs the file to disk so the restored bytes are durable before the
                        // journal is cleared.
                        it.fd.sync()
                    }
                }
            }
            preferences.forEach { (name, values) ->
                if (name == "fenberix-settings") {
                    restoreBackupAppearancePreferences(
                        context.getSharedPreferences(name, Context.MODE_PRIVATE),
                        values,
                    )
                    return@forEach
                }
                val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                values.forEach { (key, value) ->
                    when (value) {
                        null -> editor.remove(key)
                        is String -> editor.putString(key, value)
                        is Boolean -> editor.putBoolean(key, value)
                        else -> error("Invalid rollback value")
                    }
                }
                // commit writes synchronously; a false result fails the rollback so the journal is
                // not cleared.
                check(editor.commit())
            }
        } finally {
            // Decoded file contents are zeroed whether or not the restore succeeds.
            files.values.forEach { it?.fill(0) }
        }
    }

    private fun clear() {
        checkJournalPath()
        // The base file is deleted last, and the final check confirms that none of the three
        // remain.
        listOf(".new", ".bak", "").forEach { name ->
            val file = File(journal.baseFile.path + name)
            check(!file.exists() || file.delete())
        }
        check(!exists())
    }

    fun recover() {
        try {
            checkJournalPath()
            val new = File(journal.baseFile.path + ".new")
            val backup = File(journal.baseFile.path + ".bak")
            // Only ".new" present means the journal was never completed, and the writes never run
            // before it is, so discarding it is enough.
            if (!journal.baseFile.exists() && !backup.exists() && new.exists()) {
                check(new.delete())
                return
            }
            if (!exists()) return
            // clear runs only after rollback succeeds, so a failed rollback leaves the journal for
            // the next recover.
            rollback(loadJournal())
            clear()
        } catch (error: Exception) {
            // Every failure is wrapped so callers can tell a failed recovery apart from other
            // errors.
            throw AppBackupRecoveryException(error)
        }
    }

    fun commit(
        files: Set<String>,
        preferences: Map<String, Set<String>>,
        writes: List<() -> Unit>,
    ) {
        // A remaining journal means an earlier commit never finished, so recover must run first.
        check(!exists()) { "Backup recovery is required" }
        val snapshot = snapshot(files, preferences)
        // The journal is written before the first write, so if the process dies midway, recover
        // can undo partial writes.
        writeJournal(snapshot)
        try {
            writes.forEachIndexed { index, write ->
                beforeWrite(index)
                write()
            }
            clear()
        } catch (error: Exception) {
            try {
                // Restores from the in-memory snapshot rather than reading the journal back.
                rollback(snapshot)
                clear()
            } catch (cleanup: Exception) {
                error.addSuppressed(cleanup)
                // If rollback or clear fails, the journal stays in place and this exception
                // signals that recovery is needed.
                throw AppBackupRecoveryException(error)
            }
            // After a successful rollback, the write's own exception is rethrown.
            throw error
        }
    }
}
