/*
 * Posts a chat message history to a server's completion endpoint and delivers the reply through
 * callbacks on OkHttp worker threads. send builds a streaming request on a client copy that does
 * not follow redirects, enqueues it, and returns the Call so the caller can cancel it. The
 * response is parsed either as a single JSON object or as newline-delimited JSON events: text goes
 * to onDelta, the final message list to onDone, and any failure to onError. Cancellation is
 * checked before every callback, so a canceled call reports nothing further.
 */
package com.fenberix.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NativeChatApi(
    client: OkHttpClient
) {
    /**
     * A 3xx response is not followed and ends up as an "HTTP 3xx" IOException. The read timeout
     * limits the wait between streamed chunks, and the call timeout limits the whole exchange.
     */
    private val http = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .readTimeout(2, TimeUnit.MINUTES)
        .callTimeout(3, TimeUnit.MINUTES)
        .build()

    /**
     * A JSONException from building the payload reaches the caller directly, while parse errors
     * inside the callback go to onError instead.
     */
    @Throws(JSONException::class)
    fun send(
        baseUrl: String,
        token: String,
        messages: JSONArray,
        onDelta: (String) -> Unit,
        onDone: (JSONArray) -> Unit,
        onError: (Throwable) -> Unit
    ): Call {
        val payload = JSONObject()
            .put("messages", messages)
            .put("stream", true)
        // The Accept header allows both reply formats, and the content-type test further down
        // picks the parser.
        val request = Request.Builder()
            .url("${normalizeBaseUrl(baseUrl)}/api/chat/completion")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/x-ndjson, application/json")
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val call = http.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Canceling the Call also arrives here as an IOException, which is not reported.
                if (!call.isCanceled()) onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use { current ->
                        if (call.isCanceled()) return
                        // These statuses mean the endpoint is absent, so they become
                        // NativeChatUnavailableException rather than a generic HTTP error.
                        if (current.code in setOf(404, 405, 501)) {
                            throw NativeChatUnavailableException()
                        }
                        if (!current.isSuccessful) {
                            // A 400 counts as unavailable only if its body parses as JSON and its
                            // "error" string matches isUnavailable. If the body exceeds the size
                            // cap, readBoundedJson throws, and onError gets "Response too large"
                            // instead of "HTTP 400".
                            if (
                                current.code == 400 &&
                                current.body?.source()?.readBoundedJson()
                                    ?.let { body -> runCatching { JSONObject(body) }.getOrNull() }
                                    ?.let { error -> isUnavailable(error) } == true
                            ) {
                                throw NativeChatUnavailableException()
                            }
                            throw IOException("HTTP ${current.code}")
                        }
                        val body = current.body ?: throw IOException("Empty response")
                        // Only a "json" subtype takes this one-shot path. application/x-ndjson,
                        // other types and a missing content type all go to the line loop below.
                        if (body.contentType()?.subtype == "json") {
                            val value = JSONObject(body.source().readBoundedJson())
                            if (isUnavailable(value)) throw NativeChatUnavailableException()
                            if (value.has("error")) throw IOException("Chat error")
                            // A missing "message" object or "content" field yields "" and is
                            // reported as an empty response.
                            val message = value.optJSONObject("message")?.optString("content").orEmpty()
                            if (message.isBlank()) throw IOException("Empty response")
                            if (call.isCanceled()) return
                            onDelta(message)
                            // Messages returned by the server take priority. Otherwise a parsed
                            // copy of the input array gets the assistant reply appended, leaving
                            // the caller's array unchanged.
                            val result = value.optJSONArray("messages") ?: JSONArray(messages.toString())
                                .put(JSONObject().put("role", "assistant").put("content", message))
                            if (call.isCanceled()) return
                            onDone(result)
                            return
                        }
                        val answer = StringBuilder()
                        var finalMessages: JSONArray? = null
                        // Counts the bytes of every line, endings included, so the whole stream is
                        // capped at MAX_RESPONSE_BYTES as well as each single line.
                        var totalBytes = 0L
                        while (!call.isCanceled()) {
                            val line = body.source().readBoundedLine() ?: break
                            totalBytes += line.second
                            if (totalBytes > MAX_RESPONSE_BYTES) throw IOException("Response too large")
                            if (call.isCanceled()) return
                            if (line.first.isBlank()) continue
                            // A line that is not valid JSON throws JSONException, which the catch
                            // below passes to onError.
                            val value = JSONObject(line.first)
                            if (isUnavailable(value)) throw NativeChatUnavailableException()
                            if (value.has("error")) throw IOException("Chat error")
                            // Events with any other "type" are ignored.
                            when (value.optString("type")) {
                                "content" -> {
                                    val resultDelta = value.optString("delta")
                                    answer.append(resultDelta)
                                    if (call.isCanceled()) return
                                    onDelta(resultDelta)
                                }
                                "messages" -> finalMessages = value.getJSONArray("messages")
                                "done" -> {
                                    // If no "messages" event arrived before "done", the fallback
                                    // is the input history plus the concatenated deltas.
                                    val result = finalMessages ?: JSONArray(messages.toString())
                                        .put(JSONObject().put("role", "assistant").put("content", answer.toString()))
                                    if (call.isCanceled()) return
                                    onDone(result)
                                    return
                                }
                                "error" -> throw IOException("Chat error")
                            }
                        }
                        // The stream ended without a "done" event.
                        if (!call.isCanceled()) throw IOException("Interrupted response")
                    }
                } catch (error: Exception) {
                    // onError may fire after some onDelta calls have already been delivered.
                    if (!call.isCanceled()) onError(error)
                }
            }
        })
        return call
    }

    /**
     * Only a string "error" matches, so an object-valued error falls through to the generic "Chat
     * error".
     */
    private fun isUnavailable(value: JSONObject) =
        (value.opt("error") as? String)?.startsWith("GenAI is not configured") == true

    // Reads one line (without its line ending) plus the number of bytes consumed, or null at end of stream.
    @Throws(IOException::class)
    private fun BufferedSource.readBoundedLine(): Pair<String, Long>? {
        // indexOf pulls from the stream until it finds '\n' or has buffered MAX_LINE_BYTES + 1
        // bytes. For "ab\r\n", newline is at 3, so 4 bytes are consumed and "ab" is returned with
        // 4.
        val newline = indexOf('\n'.code.toByte(), 0, MAX_LINE_BYTES + 1)
        if (newline >= 0) {
            val length = newline + 1
            return readUtf8(length).removeSuffix("\n").removeSuffix("\r") to length
        }
        // No newline was found, so the buffer either holds more than the limit or the stream is
        // exhausted and the buffer holds a final unterminated line.
        if (buffer.size > MAX_LINE_BYTES) throw IOException("Response line too large")
        if (buffer.size == 0L) return null
        val size = buffer.size
        return readUtf8() to size
    }

    @Throws(IOException::class)
    private fun BufferedSource.readBoundedJson(): String {
        // request returns true when at least MAX_RESPONSE_BYTES + 1 bytes are available, meaning
        // the body is too large. Otherwise the whole remainder is now buffered.
        if (request(MAX_RESPONSE_BYTES + 1)) throw IOException("Response too large")
        return readUtf8()
    }

    private companion object {
        const val MAX_RESPONSE_BYTES = 4_000_000L
        const val MAX_LINE_BYTES = 256L * 1024L
    }
}
