/*
 * Turns the whole connection list into one UTF-8 JSON document and back. It reuses the
 * per-connection encode and decode, so each entry gets the same checks as a single connection, and
 * cloudMaisonList enforces count and unique ids in both directions.
 */
package com.fenberix.app

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

object CloudMaisonConnectionCodec {
    const val MAX_CONNECTIONS = 32
    const val MAX_BYTES = 1024 * 1024
    fun encode(connections: List<CloudMaisonConnection>): ByteArray {
        cloudMaisonList(connections)
        val value = JSONObject()
            .put("version", 1)
            .put("connections", JSONArray().also { array ->
                connections.forEach { array.put(JSONObject(it.encode())) }
            })
            .toString()
        val bytes = value.toByteArray()
        if (bytes.size > MAX_BYTES) {
            // The bytes contain every token, so they are zeroed before the buffer is dropped.
            bytes.fill(0)
            throw IllegalArgumentException("CloudMaison store too large")
        }
        return bytes
    }

    fun decode(bytes: ByteArray): List<CloudMaisonConnection> = try {
        require(bytes.size <= MAX_BYTES)
        // This decoder throws on malformed UTF-8 instead of putting replacement characters in its
        // place.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        val value = cloudMaisonJson(text, MAX_BYTES)
        require(
            value.keys().asSequence().toSet() ==
                setOf("version", "connections") && value.get("version") == 1
        )
        val array = (value.get("connections") as? JSONArray) ?: throw IllegalArgumentException()
        require(array.length() <= MAX_CONNECTIONS)
        List(array.length()) { index ->
            val item = (array.get(index) as? JSONObject) ?: throw IllegalArgumentException()
            // Each entry is serialized again and passed through CloudMaisonConnection.decode, so
            // the exact-key, type and init checks apply to it.
            CloudMaisonConnection.decode(item.toString())
        }.also(::cloudMaisonList).let(Collections::unmodifiableList)
    } catch (_: Exception) {
        throw IllegalArgumentException("Invalid CloudMaison data")
    }
}
