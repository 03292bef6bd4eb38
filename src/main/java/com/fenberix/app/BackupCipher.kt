/*
 * Encrypts and decrypts password-protected backup blobs. A key derived by PBKDF2-HMAC-SHA256 from
 * the password and a random salt drives AES-GCM, and the fixed header is authenticated as
 * associated data. encrypt writes the header and then seals the payload inside withKey. decrypt
 * checks the header, re-derives the key from the stored salt, and turns any failure into one
 * IOException. deriveKey switches to deriveKeyFallback, a single-block HMAC loop, when the
 * platform lacks the PBKDF2 algorithm, and key material and work buffers are zeroed or destroyed
 * in finally blocks.
 */
package com.fenberix.app

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.GeneralSecurityException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

internal object BackupCipher {
    /**
     * Eight ASCII bytes at offset 0; decrypt compares the first magic.size bytes against them.
     */
    private val magic = "CAMTBKUP".toByteArray(Charsets.US_ASCII)
    private val random = SecureRandom()

    fun encrypt(clear: ByteArray, password: CharArray): ByteArray {
        // The 44-byte header holds 8 magic bytes, two bytes set to 1, a zero short, a 4-byte
        // big-endian payload length, a 16-byte salt and a 12-byte nonce. The limit keeps header,
        // payload and tag within MAX_BYTES.
        require(clear.size <= MAX_BYTES - TAG_BYTES - HEADER_BYTES) { "Backup too large" }
        validatePassword(password)
        val salt = ByteArray(16).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)
        // Ciphertext is written after the header with the tag right behind it, so the array is
        // sized exactly.
        val output = ByteArray(HEADER_BYTES + clear.size + TAG_BYTES)
        ByteBuffer.wrap(output)
            .order(ByteOrder.BIG_ENDIAN)
            .put(magic)
            .put(1.toByte())
            .put(1.toByte())
            .putShort(0)
            .putInt(clear.size)
            .put(salt)
            .put(nonce)

        withKey(password, salt) { key ->
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
            // The whole header is passed as AAD, so altering the length, salt or nonce makes
            // decryption fail authentication.
            cipher.updateAAD(output, 0, HEADER_BYTES)
            val written = cipher.doFinal(clear, 0, clear.size, output, HEADER_BYTES)
            // GCM without padding keeps the input length and appends the 128-bit tag, so 100 clear
            // bytes give 116 written.
            check(written == clear.size + TAG_BYTES) { "Check failed." }
        }

        return output
    }

    fun decrypt(encoded: ByteArray, password: CharArray): ByteArray {
        // Every failure inside the try becomes the same IOException, so a wrong password,
        // tampering and a malformed header cannot be told apart.
        return try {
            // The smallest accepted blob is 60 bytes, which is a header plus a tag with an empty
            // payload.
            require(encoded.size in (HEADER_BYTES + TAG_BYTES)..MAX_BYTES)
            validatePassword(password)
            require(encoded.copyOfRange(0, magic.size).contentEquals(magic))
            require(encoded[8] == 1.toByte() && encoded[9] == 1.toByte() && encoded[10] == 0.toByte() && encoded[11] == 0.toByte())
            val length = ByteBuffer.wrap(encoded, 12, 4).order(ByteOrder.BIG_ENDIAN).int
            // The declared length must equal the actual payload size; a 160-byte blob must declare
            // 100 (160 - 44 - 16).
            require(length in 0..MAX_BYTES && length == encoded.size - HEADER_BYTES - TAG_BYTES)
            val salt = encoded.copyOfRange(16, 32)
            // The salt sits at offsets 16..31 and the nonce at 32..43, matching the order encrypt
            // writes them.
            val nonce = encoded.copyOfRange(32, HEADER_BYTES)
            withKey(password, salt) { key ->
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
                cipher.updateAAD(encoded, 0, HEADER_BYTES)
                // doFinal checks the tag over header and ciphertext before releasing plaintext,
                // and throws on any mismatch.
                val clear = cipher.doFinal(encoded, HEADER_BYTES, encoded.size - HEADER_BYTES)
                if (clear.size != length) {
                    // The plaintext is wiped before the throw because it never reaches the caller.
                    clear.fill(0)
                    throw GeneralSecurityException("Unexpected backup length")
                }
                clear
            }
        } catch (_: Exception) {
            throw IOException("Invalid backup or password")
        }
    }

    private fun validatePassword(password: CharArray) {
        // Length counts UTF-16 code units, so six surrogate pairs meet the 12-unit minimum.
        require(password.size in 12..1024) { "Password must contain 12 to 1024 characters" }
        var index = 0
        while (index < password.size) {
            val unit = password[index++]
            // A high surrogate must be followed by a low one, and a lone low surrogate is
            // rejected. This keeps the strict UTF-8 encoder in deriveKeyFallback from failing.
            if (Character.isHighSurrogate(unit)) {
                require(index < password.size && Character.isLowSurrogate(password[index++])) { "Invalid password encoding" }
                continue
            }
            require(!Character.isLowSurrogate(unit)) { "Invalid password encoding" }
        }
    }

    private inline fun <T> withKey(password: CharArray, salt: ByteArray, block: (SecretKeySpec) -> T): T {
        val rawKey = deriveKey(password, salt)
        var key: SecretKeySpec? = null
        try {
            key = SecretKeySpec(rawKey, "AES")
            // The raw key is zeroed and the spec destroyed whether block returns or throws.
            return block(key)
        } finally {
            rawKey.fill(0)
            destroyBestEffort(key)
        }
    }

    // PBKDF2-HMAC-SHA256; falls back to deriveKeyFallback when the factory has no such algorithm.
    internal fun deriveKey(
        password: CharArray,
        salt: ByteArray,
        factory: () -> SecretKeyFactory = { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256") }
    ): ByteArray {
        // A 256-bit output matches KEY_BYTES for AES-256.
        val spec = PBEKeySpec(password, salt, ITERATIONS, 256)
        var generated: SecretKey? = null
        try {
            val generator = try {
                factory()
            } catch (_: NoSuchAlgorithmException) {
                // Only a missing algorithm triggers the fallback; other factory or generation
                // errors propagate after the outer finally clears the spec.
                return deriveKeyFallback(password, salt, ITERATIONS)
            }
            generated = generator.generateSecret(spec)
            val encoded = generated.encoded
                ?: throw GeneralSecurityException("Missing backup key")
            try {
                // A key of any other length is rejected rather than truncated or padded.
                if (encoded.size != KEY_BYTES) {
                    throw GeneralSecurityException("Invalid backup key size")
                }
                // A copy is returned because the finally below zeroes encoded.
                return encoded.copyOf()
            } finally {
                encoded.fill(0)
            }
        } finally {
            spec.clearPassword()
            destroyBestEffort(generated)
        }
    }

    internal fun deriveKeyFallback(
        password: CharArray,
        salt: ByteArray,
        iterations: Int
    ): ByteArray {
        // With 1 iteration the result is just the first HMAC block.
        require(iterations in 1..ITERATIONS)
        var passwordBytes: ByteArray? = null
        var passwordBuffer: ByteBuffer? = null
        var hmacKey: SecretKeySpec? = null
        var iterationInput: ByteArray? = null
        var firstBlock: ByteArray? = null
        var spareBlock: ByteArray? = null
        var xorBlock: ByteArray? = null
        try {
            // REPORT makes invalid input throw instead of being silently replaced, which would
            // change the derived key.
            passwordBuffer = Charsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(password))
            passwordBytes = ByteArray(passwordBuffer.remaining())
            passwordBuffer[passwordBytes]

            hmacKey = SecretKeySpec(passwordBytes, "HmacSHA256")
            val mac = Mac.getInstance("HmacSHA256").apply { init(hmacKey) }
            // Block index 1 only: one 32-byte HMAC-SHA256 output already fills the 256-bit key.
            val blockIndex = byteArrayOf(0, 0, 0, 1)
            iterationInput = ByteArray(salt.size + blockIndex.size)
                .also { input ->
                    salt.copyInto(input)
                    blockIndex.copyInto(input, salt.size)
                }
            // U1 = HMAC(password, salt || 00000001); each later round hashes the previous U and
            // XORs the result into accumulated.
            var currentBlock = mac.doFinal(iterationInput)
            // firstBlock and spareBlock keep both rotating arrays reachable so the finally block
            // can zero them whatever the swap state.
            firstBlock = currentBlock
            var nextBlock = ByteArray(currentBlock.size)
            spareBlock = nextBlock
            val accumulated = currentBlock.copyOf()
            xorBlock = accumulated
            // Each round writes into the spare buffer and then swaps the two, so no arrays are
            // allocated per iteration.
            repeat(iterations - 1) {
                mac.update(currentBlock)
                mac.doFinal(nextBlock, 0)
                for (index in accumulated.indices) {
                    accumulated[index] = (accumulated[index].toInt() xor nextBlock[index].toInt()).toByte()
                }
                val consumed = currentBlock
                currentBlock = nextBlock
                nextBlock = consumed
            }
            // A copy is returned because accumulated is xorBlock, which the finally block zeroes.
            return accumulated.copyOf()
        } finally {
            passwordBytes?.fill(0)
            iterationInput?.fill(0)
            firstBlock?.fill(0)
            spareBlock?.fill(0)
            xorBlock?.fill(0)
            passwordBuffer?.let { buffer ->
                if (buffer.hasArray()) {
                    buffer.array().fill(0)
                } else {
                    buffer.clear()
                    while (buffer.hasRemaining()) {
                        buffer.put(0.toByte())
                    }
                }
            }
            destroyBestEffort(hmacKey)
        }
    }

    private fun destroyBestEffort(key: SecretKey?) {
        // Destroyable is looked up and invoked reflectively.
        try {
            // A failing destroy, wrapped by reflection in an exception, is swallowed, as is a
            // LinkageError.
            val destroyable = Class.forName("javax.security.auth.Destroyable")
            if (key != null && destroyable.isInstance(key)) {
                destroyable.getMethod("destroy").invoke(key)
            }
        } catch (_: Exception) {
            // Cleanup must not replace the encryption or authentication result.
        } catch (_: LinkageError) {
        }
    }

    /**
     * This is also the upper bound deriveKeyFallback accepts.
     */
    private const val ITERATIONS = 600_000
    private const val KEY_BYTES = 32

    private const val TAG_BYTES = 16
    private const val HEADER_BYTES = 44
    /**
     * The cap covers the whole encoded blob, so the largest payload is 16,777,156 bytes
     * (16,777,216 - 44 - 16).
     */
    const val MAX_BYTES = 16 * 1024 * 1024
}
