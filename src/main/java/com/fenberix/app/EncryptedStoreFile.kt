package com.fenberix.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * One encrypted store file in noBackupFilesDir, laid out and keyed as in
 * CloudMaisonConnectionStore: the 12-byte IV, then the AES-GCM ciphertext and tag, under an
 * AndroidKeyStore key and bound to [aad]. AppBackupTransaction snapshots and restores these files
 * byte for byte, so the layout must not change. Callers hold ConfigurationAccess.monitor.
 */
internal class EncryptedStoreFile(
    context: Context,
    name: String,
    private val alias: String,
    private val aad: ByteArray,
    private val maxPlainBytes: Int,
) {
    private val file = AtomicFile(File(context.noBackupFilesDir, name))

    /**
     * Null when nothing is stored. A file that cannot be read, decrypted or decoded is reported
     * as an IOException, never as empty, so a later write cannot replace it with nothing. The
     * plaintext is zeroed after [decode].
     */
    fun <T> read(decode: (ByteArray) -> T): T? {
        val input = try {
            file.openRead()
        } catch (_: FileNotFoundException) {
            // AtomicFile leftovers without the main file mean an interrupted write.
            if (file.baseFile.exists() ||
                File("${file.baseFile.path}.bak").exists() ||
                File("${file.baseFile.path}.new").exists()
            ) throw IOException("Storage unavailable")
            return null
        }
        try {
            val bytes = input.use { stream ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                while (true) {
                    val count = stream.read(chunk)
                    if (count < 0) break
                    if (count > maxPlainBytes + 28 - output.size()) throw IOException("Storage too large")
                    output.write(chunk, 0, count)
                }
                output.toByteArray()
            }
            // 29 = 12-byte IV + 16-byte tag + at least one byte.
            require(bytes.size in 29..maxPlainBytes + 28)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
            cipher.updateAAD(aad)
            val plain = cipher.doFinal(bytes, 12, bytes.size - 12)
            return try {
                decode(plain)
            } finally {
                plain.fill(0)
            }
        } catch (_: Exception) {
            throw IOException("Storage unavailable")
        }
    }

    /**
     * Replaces the file as a whole; on failure the previous file stays in place. [plain] is
     * zeroed on every path.
     */
    fun write(plain: ByteArray) {
        try {
            require(plain.size <= maxPlainBytes)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The provider picks the IV, read back as cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, key(true))
            cipher.updateAAD(aad)
            val stored = cipher.iv + cipher.doFinal(plain)
            val output = file.startWrite()
            try {
                output.write(stored)
                file.finishWrite(output)
            } catch (error: Exception) {
                file.failWrite(output)
                throw error
            }
        } catch (_: Exception) {
            throw IOException("Storage unavailable")
        } finally {
            plain.fill(0)
        }
    }

    /** Removes the file and AtomicFile's backup, so a later [read] finds nothing stored. */
    fun delete() = file.delete()

    private fun key(create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        // Reads never create a key: a fresh key could not decrypt the existing file anyway.
        if (!create) throw IOException("Storage key unavailable")
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }
}
