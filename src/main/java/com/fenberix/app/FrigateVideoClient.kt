/*
 * Creates and polls recording exports on the configured server and downloads MP4 clips into a
 * cache directory. request() builds each call, adding every path part as one encoded segment plus
 * a bearer token. execute() sends it, records it as active so close() can cancel it, and turns
 * failure statuses into exceptions. JSON replies are capped at 1 MiB. Clips use a client with a
 * longer timeout and stream to a .part file, which is validated and renamed only while the client
 * is still open. Only one download runs at a time, and no call starts after close().
 */
package com.fenberix.app

import android.content.Context

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

internal class FrigateVideoClient(
    private val server: FrigateServer, context: Context? = null,
    client: OkHttpClient = OkHttpClient(),
    private val progress: (MediaTransferProgress) -> Unit = {}
) : Closeable {
    // toHttpUrl throws on a malformed base URL, so a bad server entry fails when the client is
    // built rather than on the first request.
    private val base = server.baseUrl.trimEnd('/').toHttpUrl()
    // Redirects and automatic retries are off, so each request is sent once to the configured host
    // only. The session and local-route interceptors are added only when a context is supplied.
    private val http = client.newBuilder()
        .addInterceptor(DemoMode.networkGuard)
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .callTimeout(90, TimeUnit.SECONDS)
        .apply { context?.let { addInterceptor(FrigateSessionInterceptor.create(it, server)) } }
        .apply { context?.let { addInterceptor(LocalRouteInterceptor.create(it, server.baseUrl, server.localRoute, server.token, "/api/version")) } }
        .build()
    // Event clips can exceed the interactive API timeout, but media transfers still have a ten-minute ceiling.
    private val mediaHttp by lazy { http.newBuilder().callTimeout(600L, TimeUnit.SECONDS).build() }
    // The call currently in flight, kept so close() can cancel it from another thread; read and
    // written only under this object's monitor.
    private var active: Call? = null
    // True while download() runs; a second concurrent download fails its check instead of sharing
    // the active slot.
    private var downloading = false
    @Volatile private var closed = false

    // Each vararg element becomes one encoded path segment, so a camera name or timestamp cannot
    // add extra segments or a query; a blank token sends no Authorization header.
    private fun request(vararg path: String) = Request.Builder().url(base.newBuilder().apply {
        path.forEach(::addPathSegment)
    }.build()).apply {
        if (server.token.isNotBlank()) header("Authorization", "Bearer ${server.token}")
    }

    // The closed check, call creation and the active assignment share one lock, so close() either
    // stops the call from being created or finds it and cancels it; the blocking execute() runs
    // outside the lock so close() is never held up by a slow server.
    private fun execute(request: Request, allowRange: Boolean = false) =
        synchronized(this) {
            check(!closed)
            (if (allowRange) mediaHttp else http).newCall(request)
                .also { active = it }
        }.execute().also { response ->
            if (response.isSuccessful) return@also
            // A 400 whose JSON body has success exactly false and one of the two no-recordings
            // messages is reported as FrigateRecordingUnavailableException; peekBody reads at most
            // 4096 bytes without consuming the body, and a body that is not JSON falls through to
            // the generic failure.
            if (response.code == 400) {
                val recordingGone = runCatching {
                    JSONObject(response.peekBody(4096).string()).let {
                        it.opt("success") == false && it.optString("message") in setOf(
                            "No recordings found for the specified time range",
                            "No recordings found for time range")
                    }
                }.getOrDefault(false)
                if (recordingGone) {
                    response.close()
                    throw FrigateRecordingUnavailableException()
                }
            }
            // Every other non-success status closes the response and throws whatever
            // frigateHttpFailure builds from the status code and token.
            response.close()
            throw frigateHttpFailure(response.code, server.token)
        }

    // Start and end go into the path as epoch seconds. The export counts as accepted only when
    // success is the Boolean true, and the returned id must be 1 to 200 letters, digits,
    // underscores, dots or dashes.
    fun export(camera: String, interval: FrigateVideoInterval): String {
        camera(camera)
        val body = JSONObject()
            .put("source", "recordings").put("name", "Fenberix ${interval.start}")
            .toString().toRequestBody("application/json".toMediaType())
        val json = JSONObject(json(request("api", "export", camera, "start", interval.start.toString(), "end", interval.end.toString())
            .post(body).build()))
        if (json.opt("success") != true) throw IOException("Export rejected")
        return json.optString("export_id").takeIf { it.matches(Regex("[a-zA-Z0-9_.-]{1,200}")) } ?:
            throw IOException("Export response missing identifier; check Frigate before retrying")
    }

    // Returns true only when one listed export matches both id and camera and has in_progress
    // exactly false; a missing in_progress, an empty list or non-object array entries all count as
    // not finished.
    fun exportComplete(camera: String, id: String): Boolean {
        camera(camera)
        require(id.length in 1..200)
        val exports = JSONArray(json(request("api", "exports").build()))
            .let { List(it.length()) { i -> it.optJSONObject(i) }.filterNotNull() }
        if (exports.isEmpty()) return false
        return exports.any { it.optString("id") == id && it.optString("camera") == camera &&
            it.opt("in_progress") == false }
    }

    private fun json(request: Request) = execute(request).use { response ->
        val source = response.body?.source() ?: throw IOException("Empty response")
        // request(n) returns true when at least n bytes can be buffered, so a reply longer than
        // 1,048,576 bytes is rejected before it is read into memory.
        if (source.request(1024 * 1024L + 1)) throw IOException("Response too large")
        source.readUtf8()
    }

    // With an eventId the event's clip endpoint is used; without one, the camera's recordings for
    // the interval are fetched. The file gets a random name, so concurrent callers never collide
    // on the output path.
    fun download(camera: String, interval: FrigateVideoInterval, eventId: String?, directory: File): File {
        camera(camera)
        require(eventId == null || eventId.matches(Regex("[a-zA-Z0-9_.-]{1,200}")))
        val request = eventId?.let { request("api", "events", it, "clip.mp4") }
            ?: request("api", camera, "start", interval.start.toString(), "end", interval.end.toString(), "clip.mp4")
        // The repeated isDirectory covers a directory created by someone else between the first
        // check and mkdirs.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) throw IOException("Cannot create video directory")
        cleanupMediaCache(directory)
        val output = File(directory, "Fenberix-${UUID.randomUUID()}.mp4")
        val temporary = File(directory, "${output.name}.part")
        // Claims the single download slot; check throws IllegalStateException if the client is
        // closed or another download is running.
        synchronized(this) { check(!closed && !downloading); downloading = true }
        try {
            execute(request.build(), allowRange = true).use { response ->
                val source = response.body ?: throw IOException("Empty video")
                // contentLength is -1 when the server sends no length; it is handed to
                // writeMediaPart along with the 250 MiB cap, the progress callback and a probe of
                // the closed flag.
                val length = source.contentLength()
                source.byteStream().use {
                    writeMediaPart(it, temporary, length,
                        FrigateVideoClient.MAX_BYTES, progress) { closed }
                }
                // The finished part file is validated before it can be renamed to the final .mp4
                // name.
                validateMp4File(temporary)
            }
            // The closed check and the rename run under the same lock as close(), so the two
            // cannot interleave.
            synchronized(this) {
                checkMediaCopyActive { closed }
                if (!temporary.renameTo(output)) throw IOException("Cannot save video")
            }
            return output
        } catch (failure: Exception) {
            temporary.delete(); output.delete(); throw failure
        } finally {
            // Runs on success and failure alike, freeing the slot for the next download.
            synchronized(this) { active = null; downloading = false }
        }
    }

    // Later execute() and download() calls fail their closed checks; calling close() again just
    // repeats the same steps.
    override fun close() { synchronized(this) { closed = true; active?.cancel(); active = null } }

    // Camera names must be 1 to 128 letters, digits, underscores or dashes, or
    // IllegalArgumentException is thrown before any request is built.
    private fun camera(value: String) = require(value.matches(Regex("[a-zA-Z0-9_-]{1,128}")))

    // 250 × 1024 × 1024 = 262,144,000 bytes is the largest clip accepted.
    companion object { const val MAX_BYTES = 250L * 1024 * 1024 }
}
