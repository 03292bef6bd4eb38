/*
 * Reads one HTTP/1.1 request from a socket under strict size, character and time limits, and
 * writes responses that close the connection, including byte-range replies. read takes the request
 * line, headers, query and body in order, sharing one 3-second deadline and one 8192-byte budget
 * for the head. Any rejection is thrown as Failure with a status code. Request.json parses the
 * stored body only when called. media picks a 200, 206 or 416 from the Range header and then calls
 * response to write it.
 */
package com.fenberix.app

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Locale
import org.json.JSONObject

object DemoNvrHttp {
    /**
     * Carries the HTTP status that a rejection maps to, such as 400, 403, 404, 408, 413, 416 or
     * 431.
     */
    class Failure(val status: Int) : Exception()
    data class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray, val input: InputStream) {
        /**
         * Requires a non-empty body of at most 4096 bytes whose media type, ignoring parameters
         * after ';', is exactly application/json; invalid UTF-8 is reported rather than replaced.
         */
        fun json(): JSONObject { if (body.isEmpty() || body.size > 4096 || headers["content-type"]?.substringBefore(';')?.trim() != "application/json") throw Failure(400); return try {
            val text = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString()
            // Reject unbalanced or too deeply nested JSON before handing it to the parser
            var quoted = false; var escaped = false; var depth = 0
            // Brackets inside strings are skipped, and a backslash escapes the next character, so
            // "\"" keeps quoted true. For example, {"a":[{}]} peaks at depth 3, and a seventeenth
            // nested opener fails.
            for (c in text) { if (quoted) { if (escaped) escaped = false else if (c == '\\') escaped = true else if (c == '"') quoted = false } else when (c) { '"' -> quoted = true; '[', '{' -> if (++depth > 16) throw Failure(400); ']', '}' -> if (--depth < 0) throw Failure(400) } }
            if (quoted || depth != 0) throw Failure(400)
            // Every exception, including a Failure thrown by the scan, becomes a fresh 400.
            JSONObject(text) } catch (_: Exception) { throw Failure(400) } }
    }
    fun read(socket: Socket, host: String, prefix: String, baseUrl: String): Request {
        // The 3000 ms socket timeout bounds each blocking read, while the deadline bounds the
        // whole request.
        socket.soTimeout = 3000; val input = BufferedInputStream(socket.getInputStream()); val deadline = System.nanoTime() + 3_000_000_000L; var read = 0
        // A line must end in CR LF. A bare LF, or any byte outside printable ASCII, gives 400.
        // Going over the line limit, the shared 8192-byte count or the deadline gives 431.
        fun line(limit: Int): String { val bytes = ByteArrayOutputStream(); while (bytes.size() <= limit && read <= 8192 && System.nanoTime() <= deadline) { val next = input.read(); read++; if (next < 0) throw Failure(400); if (next == '\r'.code) { if (input.read() != '\n'.code) throw Failure(400); read++; return bytes.toString("US-ASCII") }; if (next !in 32..126) throw Failure(400); bytes.write(next) }; throw Failure(431) }
        // Splitting on single spaces means a doubled space yields an empty token and fails the
        // three-part check.
        val parts = line(2048).split(' '); if (parts.size != 3 || parts[2] != "HTTP/1.1" || parts[0] !in setOf("GET", "HEAD", "POST", "PUT", "DELETE")) throw Failure(400)
        // Header names are lowercased before the duplicate check, so Host and host count as
        // repeats. More than 32 headers is rejected.
        val headers = mutableMapOf<String, String>(); while (true) { val text = line(2048); if (text.isEmpty()) break; val separator = text.indexOf(':'); if (separator < 1 || headers.size >= 32) throw Failure(400); val name = text.substring(0, separator).lowercase(Locale.ROOT); if (!name.matches(Regex("[a-z0-9-]+"))) throw Failure(400); val prior = headers.put(name, text.substring(separator + 1).trim()); if (prior != null) throw Failure(400) }
        // With Transfer-Encoding and Expect refused, Content-Length is the only way to size the
        // body.
        if (headers["host"] != host || headers.containsKey("transfer-encoding") || headers.containsKey("expect")) throw Failure(400)
        if (headers["origin"] != null && headers["origin"] !in setOf(baseUrl, baseUrl.substringBefore(prefix))) throw Failure(403)
        val uri = try { URI(parts[1]) } catch (_: Exception) { throw Failure(400) }
        val path = uri.rawPath ?: throw Failure(400)
        if (uri.isAbsolute || uri.rawAuthority != null || uri.rawFragment != null || !path.startsWith("$prefix/") || !path.matches(Regex("[A-Za-z0-9._~%/-]+")) || path.split('/').any { it == "." || it == ".." } || path.contains("//")) throw Failure(404)
        // URLDecoder turns '+' into a space. A key without '=' gets an empty value, and repeated
        // keys are rejected.
        val query = mutableMapOf<String, String>(); uri.rawQuery?.split('&')?.forEach { if (query.size >= 20) throw Failure(400); val pair = it.split('=', limit=2); val key = try { URLDecoder.decode(pair[0], "UTF-8") } catch (_: Exception) { throw Failure(400) }; val value = try { URLDecoder.decode(if (pair.size > 1) pair[1] else "", "UTF-8") } catch(_: Exception) { throw Failure(400) }; if (key.isEmpty() || key.length > 64 || value.length > 1024 || (key+value).any { it.code < 32 || it.code == 127 }) throw Failure(400); if (query.put(key, value) != null) throw Failure(400) }
        // Up to four digits are parsed, so 5000 passes the pattern but gives 413. A missing header
        // means an empty body.
        val expected = headers["content-length"]?.let { if (!it.matches(Regex("[0-9]{1,4}"))) throw Failure(400); it.toInt().takeIf { n -> n <= 4096 } ?: throw Failure(413) } ?: 0
        // Reading the body shares the head's deadline, and a closed stream before the full length
        // gives 400.
        if (parts[0] in setOf("GET", "HEAD") && expected != 0) throw Failure(400); val body = ByteArray(expected); var got = 0; while (got < expected) { if (System.nanoTime() > deadline) throw Failure(408); val count = input.read(body, got, expected - got); if (count <= 0) throw Failure(400); got += count }
        // The prefix is stripped, so "/nvr/live" with prefix "/nvr" becomes "/live".
        return Request(parts[0], path.removePrefix(prefix), query, headers, body, input)
    }
    fun response(socket: Socket, status: Int, bytes: ByteArray = ByteArray(0), type: String = "application/json", head: Boolean = false, extra: Map<String,String> = emptyMap()) {
        // The reason phrase is empty below 400 and "Rejected" otherwise. Content-Length gives the
        // body size even for HEAD.
        val output = socket.getOutputStream(); val headerBytes = buildString { append("HTTP/1.1 ").append(status).append(' ').append(if (status < 400) "" else "Rejected").append("\r\nContent-Type: ").append(type).append("\r\nContent-Length: ").append(bytes.size).append("\r\nConnection: close\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n").append(extra.entries.joinToString("") { "${it.key}: ${it.value}\r\n" }).append("\r\n") }.toByteArray(Charsets.US_ASCII)
        output.write(headerBytes); if (!head) output.write(bytes); output.flush()
    }
    fun media(socket: Socket, request: Request, bytes: ByteArray, type: String) {
        val header = request.headers["range"] ?: return response(socket, 200, bytes, type, request.method == "HEAD", mapOf("Accept-Ranges" to "bytes"))
        // Only one range is accepted, and each bound may have at most ten digits.
        val match = Regex("bytes=([0-9]{0,10})-([0-9]{0,10})").matchEntire(header)?.groupValues
        var first = 0L; var last = bytes.lastIndex.toLong()
        val valid = match != null && (match[1].isNotEmpty() || match[2].isNotEmpty())
        // For 100 bytes, "bytes=-30" gives 70..99, "bytes=-0" gives 416, and "bytes=10-500" is
        // clamped to 10..99. An empty array always ends in 416.
        if (valid && match != null) { if (match[1].isEmpty()) { val n = match[2].toLong(); val ok = n > 0; first = (bytes.size - n).coerceAtLeast(0); last = bytes.lastIndex.toLong(); if (!ok) return response(socket, 416, head = request.method == "HEAD", extra = mapOf("Content-Range" to "bytes */${bytes.size}")) } else { first = match[1].toLong(); if (match[2].isNotEmpty()) last = minOf(match[2].toLong(), bytes.lastIndex.toLong()) }; if (first > last || first >= bytes.size) return response(socket, 416, head = request.method == "HEAD", extra = mapOf("Content-Range" to "bytes */${bytes.size}")) }
        if (!valid) return response(socket, 416, head = request.method == "HEAD", extra = mapOf("Content-Range" to "bytes */${bytes.size}"))
        // last is inclusive, hence the +1 for copyOfRange.
        response(socket, 206, bytes.copyOfRange(first.toInt(), last.toInt() + 1), type, request.method == "HEAD", mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $first-$last/${bytes.size}"))
    }
}
