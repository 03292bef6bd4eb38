/*
 * Turns a scanned connection QR string into a validated HomeAssistantConnectionDraft. The text
 * after PREFIX is unpadded base64url, decoded with okio, checked to re-encode to the same text,
 * then strictly decoded as UTF-8. Local scanner functions share one position while they walk the
 * JSON, and the draft is validated before it is returned.
 */
package com.fenberix.app

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import okio.ByteString.Companion.decodeBase64
import org.json.JSONTokener

internal object HomeAssistantConnectionQr {
    const val PREFIX = "FENBERIX-HA-CONNECTION:1:"

    fun parse(value: String): HomeAssistantConnectionDraft {
        require(value.length <= 8192 && value.startsWith(PREFIX))
        val encoded = value.removePrefix(PREFIX)
        require(
            encoded.isNotEmpty() &&
                Regex("[A-Za-z0-9_-]+").matches(encoded),
        )
        val bytes = requireNotNull(encoded.decodeBase64())
        // Re-encoding must reproduce the input exactly, so padded or non-canonical encodings are
        // rejected.
        require(bytes.base64Url().trimEnd('=') == encoded)
        // REPORT makes invalid UTF-8 throw instead of being replaced.
        val json = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes.toByteArray()))
            .toString()

        // The payload must be exactly one JSON object with three unique string
        // members, so it is scanned by hand and each string is decoded by JSONTokener.
        var position = 0
        fun whitespace() {
            while (position < json.length && json[position] in " \t\r\n") {
                position++
            }
        }
        fun expect(ch: Char) {
            whitespace()
            require(position < json.length && json[position++] == ch)
        }
        fun string(): String {
            whitespace()
            val start = position
            expect('"')
            while (position < json.length) {
                val ch = json[position++]
                // Raw control characters are not allowed inside a string; they must be escaped.
                require(ch >= ' ')
                if (ch == '"') {
                    // The raw slice, quotes included, goes to JSONTokener, which decodes the
                    // escapes.
                    return JSONTokener(json.substring(start, position)).nextValue() as String
                }
                if (ch == '\\') {
                    require(position < json.length)
                    val escaped = json[position++]
                    require(escaped in "\"\\/bfnrtu")
                    if (escaped == 'u') {
                        repeat(4) {
                            require(
                                position < json.length &&
                                    json[position++].digitToIntOrNull(16) != null,
                            )
                        }
                    }
                }
            }
            throw IllegalArgumentException("Invalid QR")
        }

        expect('{')
        val values = linkedMapOf<String, String>()
        // The key list only fixes the count of three members, which may come in any order; unknown
        // or repeated names fail the check below.
        listOf("internalUrl", "externalUrl", "token").forEachIndexed { index, key ->
            if (index > 0) {
                expect(',')
            }
            val name = string()
            require(name in setOf("internalUrl", "externalUrl", "token") && name !in values)
            expect(':')
            values[name] = string()
        }
        expect('}')
        whitespace()
        // Nothing but whitespace may follow the closing brace.
        require(position == json.length)

        return HomeAssistantConnectionDraft(
            values.getValue("internalUrl"),
            values.getValue("externalUrl"),
            values.getValue("token"),
        ).validate()
    }
}
