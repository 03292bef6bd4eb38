/*
 * Carries pairing details in two text forms and turns either back into a ticket: a JSON object for
 * QR codes and a prefixed, unpadded base64url manual code. parse decodes a manual code into
 * fields, then rebuilds it as JSON and parses that, so both forms pass the same checks: exact key
 * set, type, private IPv4 host, port range, 64-hex pin and a 44-character secret holding 32 bytes.
 * code derives a six-digit number from the secret.
 */
package com.fenberix.app

import java.security.MessageDigest

import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

import org.json.JSONObject

/** Short-lived capability sent through a QR or manual phrase. */
class TvPairingTicket(val host: String, val port: Int, val pin: String, val secret: String) {
    /**
     * Hides host, port, pin and secret from logs and string output.
     */
    override fun toString() = "TvPairingTicket([redacted])"

    fun qr() = JSONObject().put("type", TYPE).put("host", host).put("port", port)
        .put("pin", pin).put("secret", secret).toString()

    /**
     * The first three digest bytes form a 24-bit number taken modulo one million; bytes 01 02 03
     * give 66051, printed as 066051.
     */
    fun code() = (
        MessageDigest.getInstance("SHA-256").digest(secret.toByteArray(Charsets.UTF_8))
            .take(3).fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xff) } % 1_000_000
        ).toString().padStart(6, '0')

    /** Compact text form of the ticket. */
    fun manualCode(): String {
        // Packs 4 host bytes, 2 big-endian port bytes, 32 pin bytes from 64 hex digits and the 44
        // ASCII secret characters, 82 bytes in all.
        val material = host.split(*charArrayOf('.')).map { it.toInt().toByte() }.toByteArray() +
            byteArrayOf((port shr 8).toByte(), port.toByte()) +
            pin.chunked(2).map { it.toInt(16).toByte() }.toByteArray() +
            secret.toByteArray(Charsets.US_ASCII)
        // 82 bytes encode to 112 base64 characters, whose two trailing '=' are dropped.
        return MANUAL_PREFIX + material.toByteString().base64Url().trimEnd(*charArrayOf('='))
    }

    companion object {
        fun parse(value: String): TvPairingTicket {
            require(value.length in 1..2_048)
            if (value.startsWith(MANUAL_PREFIX)) {
                val material = requireNotNull(value.removePrefix(MANUAL_PREFIX).decodeBase64()).toByteArray()
                // 82 is the packed size from manualCode: 4 + 2 + 32 + 44.
                require(material.size == 82)
                val host = material.take(4).joinToString(".") { it.toInt().and(255).toString() }
                val port = material[4].toInt().and(255) shl 8 or material[5].toInt().and(255)
                val pin = material.copyOfRange(6, 38).joinToString("") { "%02x".format(it.toInt().and(255)) }
                val secret = material.copyOfRange(38, 82).toString(Charsets.US_ASCII)
                // Going back through qr and JSON applies the same host, port, pin and secret
                // checks as a scanned QR code.
                return parse(TvPairingTicket(host, port, pin, secret).qr())
            }
            val json = JSONObject(value)
            // Missing or extra keys are both rejected.
            require(json.keys().asSequence().toSet() == setOf("type", "host", "port", "pin", "secret"))
            require(json.getString("type") == TYPE)
            val host = json.getString("host")
            require(privateIpv4(host))
            val port = json.getInt("port")
            require(port in 1024..65535)
            val pin = json.getString("pin")
            require(pin.matches(Regex("[0-9a-f]{64}")))
            val secret = json.getString("secret")
            // 44 characters is the padded base64 length of a 32-byte secret.
            require(secret.length == 44 && secret.decodeBase64()?.size == 32)
            return TvPairingTicket(host, port, pin, secret)
        }

        fun privateIpv4(value: String): Boolean {
            val fields = value.split(*charArrayOf('.'))
            if (fields.size != 4 || fields.any { !it.matches(Regex("[0-9]{1,3}")) || it.toInt() !in 0..255 }) return false
            val octets = fields.map(String::toInt)
            return octets[0] == 10 ||
                octets[0] == 172 && octets[1] in 16..31 ||
                octets[0] == 192 && octets[1] == 168
        }
    }
}

private const val TYPE = "camnory-tv-1"
private const val MANUAL_PREFIX = "FENBERIX-TV:1:"
