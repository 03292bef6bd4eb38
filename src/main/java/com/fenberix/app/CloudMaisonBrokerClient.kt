package com.fenberix.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import okhttp3.Request
import okhttp3.ResponseBody
import okio.ByteString.Companion.decodeBase64
import org.json.JSONObject
import org.json.JSONTokener

// A tagged request may only be started once; automatic retries are refused.
internal fun checkCloudMaisonHttpAttempt(request: Request) {
    val attempt = request.tag(CloudMaisonHttpAttempt::class.java)
    if (attempt?.started?.compareAndSet(false, true) != true) {
        throw IOException("Maison automatic replay refused")
    }
}

internal fun cloudMaisonOpaque(value: String): Boolean {
    if (!Regex("").matches(value)) return false
    val decoded = value.decodeBase64() ?: return false
    return decoded.size == 32 && decoded.base64Url().trimEnd(*charArrayOf()) == value
}

internal fun cloudMaisonCapability(value: String): Boolean {
    val parts = value.split(*charArrayOf())
    return parts.size == 2 && parts.all(::cloudMaisonOpaque)
}

internal fun cloudMaisonWireSecret(value: String): Boolean =
    value.length in 1..8192 && value.all { it.code in 33..126 }

internal fun cloudMaisonBoundedBody(body: ResponseBody?, maximum: Int): String {
    require(body != null &&
        body.contentLength() <= maximum)
    val bytes = body.byteStream().use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            require(count <= maximum - output.size())
            output.write(buffer, 0, count)
        }
        output.toByteArray()
    }
    return try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } finally {
        bytes.fill(0)
    }
}

internal fun cloudMaisonResponseJson(raw: String): JSONObject {
    // Reject unbalanced or more than 16 levels deep brackets before parsing.
    var inString = false
    var escaped = false
    var structures = 0
    raw.forEach { character ->
        if (inString) {
            when {
                escaped -> escaped = false
                character == '\\' -> escaped = true
                character == '"' -> inString = false
            }
            return@forEach
        }
        when (character) {
            '"' -> inString = true
            '{', '[' -> {
                structures += 1
                require(structures <= 16)
            }
            '}', ']' -> {
                structures -= 1
                require(structures >= 0)
            }
        }
    }
    require(!inString && structures == 0)
    val tokener = JSONTokener(raw)
    val value = tokener.nextValue() as? JSONObject ?: throw IllegalArgumentException()
    require(tokener.nextClean() == Char.MIN_VALUE)
    return value
}
