/*
 * Persists a map from 64-character lowercase hex keys to positive timestamps in a no-backup JSON
 * file written through AtomicFile. record reads the current map, adds one entry, keeps the 512
 * newest entries and rewrites the whole file, while load only reads. Both run under one monitor
 * shared by every instance, so two concurrent records cannot drop each other's entries. read
 * rejects any file that does not match the shape record writes.
 */
package com.fenberix.app

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

internal class ConnectionSuccessStore(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "connection-success.json"))

    fun load(): Map<String, Long> = synchronized(monitor) { read() }

    fun record(key: String, now: Long): Map<String, Long> = synchronized(monitor) {
            require(key.matches(Regex("[0-9a-f]{64}")) && now > 0)
            // A duplicate key keeps only the new time, because map plus replaces it; adding a
            // 513th key drops the entry with the smallest timestamp.
            val merged = (read() + (key to now)).entries.sortedByDescending { it.value }.take(512).associate { it.toPair() }
            val checks = JSONObject()
            for (entry in merged) checks.put(entry.key, entry.value)
            val encoded = JSONObject().put("v", 1).put("checks", checks).toString()
            val stream = file.startWrite()
            try {
                stream.write(encoded.toByteArray(Charsets.UTF_8))
                file.finishWrite(stream)
            } catch (error: Exception) {
                // failWrite discards the partial output so the previous file stays readable, and
                // the error is still rethrown to the caller.
                file.failWrite(stream)
                throw error
            }
            merged
        }

    private fun read(): Map<String, Long> {
        val decoded = try {
            file.openRead().use {
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(2_048)
                while (true) {
                    val count = it.read(chunk)
                    if (count < 0) break
                    // Each chunk is checked against the room left under 64 KiB, so a larger file
                    // throws IllegalArgumentException instead of growing the buffer.
                    require(count <= 64 * 1_024 - output.size())
                    output.write(chunk, 0, count)
                }
                output.toByteArray().toString(Charsets.UTF_8)
            }
        } catch (error: FileNotFoundException) {
            // Only a missing base file with no backup means nothing was recorded yet.
            if (file.baseFile.exists() || File("${file.baseFile.path}.bak").exists()) throw error
            return emptyMap()
        }
        val root = JSONObject(decoded)
        // The version must parse as the integer 1, and no key other than v and checks may appear.
        require(root.keys().asSequence().toSet() == setOf("v", "checks") && root.get("v") == 1)
        val checks = root.getJSONObject("checks")
        require(checks.length() <= 512)
        return buildMap {
            for (key in checks.keys()) {
                require(key.matches(Regex("[0-9a-f]{64}")))
                val value = checks.get(key)
                require((value is Int || value is Long) && (value as Number).toLong() > 0)
                put(key, (value as Number).toLong())
            }
        }
    }

    companion object {
        /**
         * Kept in the companion so separate instances, which share the same file, also share the
         * lock.
         */
        private val monitor = Any()
    }
}
