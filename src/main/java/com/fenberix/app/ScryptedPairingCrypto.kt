/*
 * Turns a pairing code and server metadata into a shared key, proves knowledge of the code, and
 * opens the server's encrypted connection reply. The constructor checks the metadata, derives a
 * 256-bit key with PBKDF2-HMAC-SHA256, and builds a binding string from the descriptor and
 * challenge. proof() and decrypt() reuse the same key and binding, as HMAC input and as GCM
 * associated data. Callers construct it, send proof(), pass the reply to decrypt(), then call
 * close() to zero the key and binding.
 */
package com.fenberix.app

import java.io.Closeable
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

internal class ScryptedPairingCrypto(
    private val descriptor: ScryptedPairingDescriptor,
    code: String,
    metadata: JSONObject,
    now: Long = System.currentTimeMillis(),
) : Closeable {
    private val key: ByteArray
    private val binding: ByteArray

    init {
        require(metadata.getInt("v") == 1 && metadata.getString("id") == descriptor.id)
        val expiresAt = metadata.getLong("expiresAt")
        // The metadata must expire after now and no more than 185 seconds later; with now = 1,000,
        // an expiresAt of 186,000 passes and 186,001 fails.
        require(expiresAt > now && expiresAt <= now + 185_000)
        val salt = metadata.getString("salt").hex(16)
        val challenge = metadata.getString("challenge")
        // Only validated here; the hex text itself goes into the binding.
        challenge.hex(16)
        val password = normalizedScryptedCode(code).toCharArray()
        // 210,000 iterations yield a 256-bit key that serves both the HMAC proof and AES
        // decryption.
        val specification = PBEKeySpec(password, salt, 210_000, 256)
        key = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(specification).encoded
        } finally {
            // The password characters and salt are cleared even when key derivation throws.
            specification.clearPassword()
            salt.fill(0)
        }
        // Ties the proof and the encrypted reply to this descriptor and challenge.
        binding =
            "fenberix-scrypted-pair-v1|${descriptor.id}|$challenge|${descriptor.endpoint}|${descriptor.pin}"
                .toByteArray(Charsets.UTF_8)
    }

    fun proof(): String {
        val digest = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(binding)
        }
        // The 32-byte HMAC is returned as 64 lowercase hex characters.
        return digest.toByteString().hex()
    }

    fun decrypt(reply: JSONObject): ScryptedConnection {
        require(reply.getInt("v") == 1 && reply.getString("id") == descriptor.id)
        val encrypted =
            requireNotNull(reply.getString("encrypted").decodeBase64()).toByteArray()
        // The ciphertext must be more than the 16-byte GCM tag and under 4097 bytes.
        require(encrypted.size in 17..<4097)
        val value = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(
                Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, reply.getString("iv").hex(12)),
            )
            // The binding is authenticated but not encrypted, so a reply sealed for another
            // descriptor or challenge fails tag verification in doFinal.
            updateAAD(binding)
            doFinal(encrypted)
        }
        try {
            val payload = JSONObject(String(value, Charsets.UTF_8))
            // The payload must have exactly these three keys, and its endpoint and pin must match
            // the descriptor; only the token is taken from it.
            require(
                payload.keys().asSequence().toSet() == setOf("endpoint", "token", "certificatePin") &&
                    payload.getString("endpoint") == descriptor.endpoint &&
                    payload.getString("certificatePin") == descriptor.pin
            )
            return ScryptedConnection(
                descriptor.endpoint,
                payload.getString("token"),
                descriptor.pin,
                emptyList(),
            )
        } finally {
            // The plaintext and ciphertext buffers are wiped whether parsing succeeds or throws.
            value.fill(0)
            encrypted.fill(0)
        }
    }

    override fun close() {
        key.fill(0)
        binding.fill(0)
    }

    override fun toString(): String = "ScryptedPairingCrypto([redacted])"

    // Parses exactly `length` bytes of lowercase hex.
    private fun String.hex(length: Int): ByteArray {
        require(Regex("[a-f0-9]{${length * 2}}").matches(this))
        // For length 12 the text is 24 characters, and each two-character pair becomes one byte.
        return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
