/*
 * Downloads one Shinobi recording over HTTP into a directory, writing to a randomly named .part
 * file and renaming it to .mp4 only after the size-limited copy and MP4 validation succeed. An
 * instance lock guards the active call and the single-download flag. The volatile closed flag lets
 * cancel() stop both the HTTP call and the copy loop, and once it is set the client refuses
 * further downloads.
 */
package com.fenberix.app

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/** Bounded HTTP download client for Shinobi MP4 recordings. */
class ShinobiVideoClient(
    private val camera: ProviderCamera,
    private val progress: (MediaTransferProgress) -> Unit = {},
) : RecordingVideoClient {
    // Throws IllegalArgumentException at construction when the camera has no Shinobi connection.
    private val connection =
        requireNotNull(camera.shinobi)
    // Built from the connection's media client with redirects and retries turned off and a hard
    // total call timeout, so each request is a single attempt.
    private val http = connection.mediaClient().newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(MEDIA_DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()
    private var active: Call? = null
    // Volatile because the copy loop's cancelled lambda reads it without taking the lock.
    @Volatile private var closed = false
    private var downloading = false

    /** Downloads into the given directory and returns the file only after success. */
    override fun download(item: ProviderHistoryItem, directory: File): File {
        // Rejects items for other cameras, non-recordings or ids not shaped like FILE_NAME before
        // any file or network work.
        require(connection.historyEnabled && connection.cameras.any { it.id == camera.id })
        require(item.camera == camera.id && item.recording)
        require(FILE_NAME.matches(item.id))
        check(!closed)
        // The second isDirectory check covers mkdirs failing because the directory appeared at the
        // same moment.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            throw IOException("Cannot create video directory")
        }
        cleanupMediaCache(directory)
        // A random UUID name keeps repeated downloads from colliding, and both it and its .part
        // sibling match CACHE_NAME.
        val destination = File(directory, "Fenberix-${UUID.randomUUID()}.mp4")
        val part = File(directory, "${destination.name}.part")
        // Each client runs only one download at a time; a concurrent second call fails here with
        // IllegalStateException.
        synchronized(this) {
            check(!closed && !downloading)
            downloading = true
        }
        try {
            // The call is created under the lock and closed is checked again, so a cancel() that
            // ran after the flag was set is not missed.
            val call = synchronized(this) {
                check(!closed)
                http.newCall(Request.Builder().url(camera.recordingUrl(item)).build())
                    .also { active = it }
            }
            call.execute().use { response ->
                if (response.code in setOf(401, 403)) {
                    throw ShinobiAccessException(response.code)
                }
                if (!response.isSuccessful) throw IOException("Video request refused")
                val body = response.body ?: throw IOException("Empty video")
                val total = body.contentLength()
                body.byteStream().use { stream ->
                    writeMediaPart(
                        input = stream,
                        part = part,
                        expected = total,
                        limit = MAX_BYTES,
                        progress = progress,
                        cancelled = { closed },
                    )
                }
                // Validation runs on the .part file, so an invalid body never receives the .mp4
                // name.
                validateMp4File(part)
            }
            // Uses the same lock as cancel(), so cancellation cannot slip in between the final
            // check and the rename.
            synchronized(this) {
                checkMediaCopyActive { closed }
                if (!part.renameTo(destination)) throw IOException("Cannot save video")
            }
            return destination
        } catch (error: Exception) {
            part.delete()
            destination.delete()
            throw error
        } finally {
            // The flag is cleared on every exit, so a failed download does not block the next one.
            synchronized(this) {
                active = null
                downloading = false
            }
        }
    }

    // Closing is permanent: every later download fails its closed check.
    override fun cancel() {
        synchronized(this) {
            closed = true
            active?.cancel()
            active = null
        }
    }

    override fun close() = cancel()

    companion object {
        val FILE_NAME = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}-[0-9]{2}-[0-9]{2}\\.mp4")
        val CACHE_NAME = Regex("Fenberix-[a-f0-9-]+\\.mp4(?:\\.part)?")
        // 250 MiB, which is 262,144,000 bytes.
        const val MAX_BYTES = 250L * 1024 * 1024
    }
}
