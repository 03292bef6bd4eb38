/*
 * Downloads one recorded clip from a camera into a given directory as a uniquely named MP4 and
 * returns that file. The clip is streamed into a ".part" file, checked as MP4, then renamed to its
 * final name, and any failure deletes both files. All calls run through a per-download OkHttp
 * client built from the Reolink playback settings. The `closed` flag, the `downloading` flag and
 * the `active` call are shared with `cancel()` and guarded by the object's monitor. Once
 * `cancel()` or `close()` has run, no download can start again, because `closed` is never reset.
 */
package com.fenberix.app

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

internal class ReolinkVideoClient(
    private val camera: ProviderCamera,
    private val progress: (MediaTransferProgress) -> Unit = {},
) : RecordingVideoClient {
    private val saved = requireNotNull(camera.reolink)
    private val api = ReolinkClient(requireNotNull(saved.reolink).endpoint)
    private var active: Call? = null
    // Allows only one download per client at a time. A second concurrent `download` fails its
    // `check`, and the flag is cleared in `finally`.
    private var downloading = false

    @Volatile
    private var closed = false

    override fun download(item: ProviderHistoryItem, directory: File): File {
        require(exportableRecording(camera, item) && item.reolinkClip != null)
        check(!closed)
        // `mkdirs()` returns false if the directory already exists, for example when it was
        // created in the meantime, so `isDirectory` is tested again before giving up.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            throw IOException("Cannot create video directory")
        }
        cleanupMediaCache(directory)
        val target = File(directory, "Fenberix-${UUID.randomUUID()}.mp4")
        // Bytes land in this sibling file, so the target name only appears after the data has
        // passed validation and the rename.
        val temporary = File(directory, target.name + ".part")
        var http: OkHttpClient? = null
        synchronized(this) {
            check(!closed && !downloading)
            downloading = true
        }
        try {
            http = api.playbackClient(saved, item, true).newBuilder()
                .callTimeout(MEDIA_DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build()
            // Rechecking `closed` and publishing the call in `active` under the same lock means
            // `cancel()` either runs first, so the check fails, or finds the call and cancels it.
            val call = synchronized(this) {
                check(!closed)
                http.newCall(Request.Builder().url(camera.recordingUrl(item)).build()).also { active = it }
            }
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("Video request refused")
                val body = response.body ?: throw IOException("Empty video")
                val total = body.contentLength()
                body.byteStream().use { source ->
                    // Clips are capped at 250 MiB.
                    writeMediaPart(source, temporary, total, 262_144_000L, progress) { closed }
                }
                validateMp4File(temporary)
            }
            // The rename is locked and gated on the closed state. A cancel that arrives during
            // validation therefore still prevents the file from being published.
            synchronized(this) {
                checkMediaCopyActive { closed }
                if (!temporary.renameTo(target)) throw IOException("Cannot save video")
            }
            return target
        } catch (error: Exception) {
            temporary.delete()
            target.delete()
            throw error
        } finally {
            synchronized(this) {
                active = null
                downloading = false
            }
            // The client is built for this download only, so its idle pooled connections are
            // closed once the download finishes.
            http?.connectionPool?.evictAll()
        }
    }

    override fun cancel() {
        synchronized(this) {
            closed = true
            active?.cancel()
            active = null
        }
        api.cancelPending()
    }

    override fun close() {
        cancel()
        api.close()
    }
}
