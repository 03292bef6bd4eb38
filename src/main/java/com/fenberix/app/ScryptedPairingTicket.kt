/*
 * Parses a scanned or pasted pairing string into a validated descriptor and a normalized code. The
 * string is a fixed versioned prefix followed by unpadded URL-safe Base64 of a JSON object whose
 * keys are exactly endpoint, pin, id and code.
 */
package com.fenberix.app

import okio.ByteString.Companion.decodeBase64
import org.json.JSONObject

class ScryptedPairingTicket(
    val descriptor: ScryptedPairingDescriptor,
    val code: String,
) {
    override fun toString(): String = "ScryptedPairingTicket([redacted])"

    companion object {
        fun parse(value: String): ScryptedPairingTicket {
            require(value.length in 1..<4097 && value.startsWith("FENBERIX-SCRYPTED:1:"))
            val encoded = value.removePrefix("FENBERIX-SCRYPTED:1:")
            // Only URL-safe Base64 characters are allowed, so padding and the standard '+' and '/'
            // are rejected.
            require(encoded.matches(Regex("[A-Za-z0-9_-]+")))
            val payload = requireNotNull(encoded.decodeBase64()).toByteArray()
            require(payload.size <= 2048)
            val json = JSONObject(String(payload, Charsets.UTF_8))
            require(json.keys().asSequence().toSet() == setOf("endpoint", "pin", "id", "code"))
            // The descriptor constructor and code normalization both reject invalid fields by
            // throwing.
            return ScryptedPairingTicket(
                ScryptedPairingDescriptor(
                    json.getString("endpoint"),
                    json.getString("pin"),
                    json.getString("id"),
                ),
                normalizedScryptedCode(json.getString("code")),
            )
        }
    }
}
