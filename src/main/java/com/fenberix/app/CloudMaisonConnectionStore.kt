/*
 * Keeps the CloudMaison connection list in one AES-GCM encrypted file under the no-backup
 * directory, with its key in the Android keystore. Every public call holds
 * ConfigurationAccess.monitor across read, a list-transforming helper and write, so
 * read-modify-write cycles never interleave. The file holds a 12-byte nonce followed by ciphertext
 * and tag, authenticated with the fixed aad. Plaintext buffers are zeroed after use, and any
 * storage or crypto failure surfaces as a generic IOException.
 */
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

class CloudMaisonConnectionStore(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "cloud-maison-connections.enc"))
    /**
     * Bound into every encrypt and decrypt, so bytes sealed with any other aad fail authentication
     * in read.
     */
    private val aad = "Fenberix CloudMaison connections v1".toByteArray()

    fun load(): List<CloudMaisonConnection> = synchronized(ConfigurationAccess.monitor) {
        read()
    }

    /**
     * Compare-and-swap: when the helper returns null because expected no longer matches, nothing
     * is written and false is returned. allowed is checked here and again at each stage of write,
     * so a caller can cancel until the file is committed.
     */
    fun replace(
        expected: CloudMaisonConnection?,
        next: CloudMaisonConnection?,
        allowed: () -> Boolean = { true },
    ): Boolean = synchronized(ConfigurationAccess.monitor) {
        if (!allowed()) return false
        val desired = replaceCloudMaisonConnection(read(), expected, next) ?: return false
        write(desired, allowed)
    }

    fun remove(expected: CloudMaisonConnection): Boolean =
        replace(expected, null)

    fun rotate(
        expected: CloudMaisonConnection,
        accessToken: String,
        refreshToken: String,
        brokerCapability: String,
        expiresAt: Long,
    ): CloudMaisonConnection? = synchronized(ConfigurationAccess.monitor) {
        // Revision is matched too, so a connection changed since the caller read it yields null
        // rather than losing newer tokens.
        val stored = read()
        val current = stored.firstOrNull {
            it.id == expected.id &&
                it.provider == expected.provider &&
                it.revision == expected.revision
        } ?: return null
        val rotated = current.rotate(accessToken, refreshToken, brokerCapability, expiresAt)
        val desired = replaceCloudMaisonConnection(stored, current, rotated) ?: return null
        write(desired)
        rotated
    }

    fun rotateAccess(
        expected: CloudMaisonConnection,
        accessToken: String,
        refreshToken: String,
        brokerCapability: String,
        expiresAt: Long,
    ): CloudMaisonConnection? = synchronized(ConfigurationAccess.monitor) {
        val desired = rotateCloudMaisonAccess(
            read(),
            expected,
            CloudMaisonCredentials(accessToken, refreshToken, brokerCapability, expiresAt),
        ) ?: return null
        write(desired)
        // Looked up by id and provider only, since rotation may change the revision; first throws
        // if the helper's list lacks that entry.
        desired.first { it.id == expected.id && it.provider == expected.provider }
    }

    /**
     * read passes false, so a missing key fails rather than creating a fresh key that could never
     * decrypt the existing file.
     */
    private fun key(create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        if (!create) throw IOException("CloudMaison key unavailable")
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build()
        generator.init(spec)
        return generator.generateKey()
    }

    private fun read(): List<CloudMaisonConnection> {
        val input = try {
            file.openRead()
        } catch (_: FileNotFoundException) {
            // No readable file, but a leftover base, .bak or .new file means data may exist, so
            // this is a failure rather than an empty list.
            if (file.baseFile.exists() ||
                File("${file.baseFile.path}.bak").exists() ||
                File("${file.baseFile.path}.new").exists()
            ) throw IOException("CloudMaison storage unavailable")
            return emptyList()
        }
        try {
            val bytes = input.use { stream ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                while (true) {
                    val count = stream.read(chunk)
                    if (count < 0) break
                    // Checked before each append, so the buffer never exceeds MAX_BYTES however
                    // large the file is.
                    if (count > MAX_BYTES - output.size()) throw IOException("CloudMaison storage too large")
                    output.write(chunk, 0, count)
                }
                output.toByteArray()
            }
            // The 12-byte nonce plus the 16-byte tag from the 128-bit tag length total 28, so at
            // least one ciphertext byte is required.
            require(bytes.size in 29..MAX_BYTES)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(false),
                GCMParameterSpec(128, bytes.copyOfRange(0, 12)),
            )
            cipher.updateAAD(aad)
            val plain = cipher.doFinal(bytes, 12, bytes.size - 12)
            return try {
                CloudMaisonConnectionCodec.decode(plain)
            } finally {
                plain.fill(0)
            }
        } catch (_: Exception) {
            throw IOException("CloudMaison storage unavailable")
        }
    }

    /**
     * Returns false without committing when allowed turns false; the last check falls after
     * writing but before finishWrite, so a cancelled write leaves the previous file intact.
     */
    private fun write(
        connections: List<CloudMaisonConnection>,
        allowed: () -> Boolean = { true },
    ): Boolean {
        if (!allowed()) return false
        val plain = CloudMaisonConnectionCodec.encode(connections)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No nonce is given, so the cipher picks one; it is read back from cipher.iv and
            // stored ahead of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key(true))
            cipher.updateAAD(aad)
            val stored = cipher.iv + cipher.doFinal(plain)
            if (!allowed()) return false
            val output = file.startWrite()
            try {
                if (!allowed()) {
                    file.failWrite(output)
                    return false
                }
                output.write(stored)
                if (!allowed()) {
                    file.failWrite(output)
                    return false
                }
                file.finishWrite(output)
                return true
            } catch (_: Exception) {
                file.failWrite(output)
                throw IOException("CloudMaison storage unavailable")
            }
        } catch (_: Exception) {
            throw IOException("CloudMaison storage unavailable")
        } finally {
            // Runs on every path, including early returns.
            plain.fill(0)
        }
    }

    private companion object {
        const val ALIAS = "com.fenberix.app.CloudMaison.v1"
        const val MAX_BYTES = 1_048_604
    }
}
