package com.fenberix.app

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Request

/** Bounded HTTP download client for Scrypted MP4 clips (v2/cameras/<id>/clips/<clip>/video). */
internal class ScryptedVideoClient(
    private val camera: ProviderCamera,
    private val progress: (MediaTransferProgress) -> Unit = {},
) : RecordingVideoClient {
    private val connection = requireNotNull(camera.scrypted)
    // The media client is pinned to the Scrypted origin and carries the bearer token. Redirects
    // are not followed; the 600-second call timeout bounds the whole call, including the body.
    private val http = camera.mediaClient().newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(MEDIA_DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()
    private var active: Call? = null
    @Volatile private var closed = false
    private var downloading = false

    /** Downloads into the given directory and returns the file only after success. */
    override fun download(item: ProviderHistoryItem, directory: File): File {
        require(connection.cameras.any { it.id == camera.id })
        require(exportableRecording(camera, item))
        check(!closed)
        // mkdirs() returns false if the directory appeared in the meantime, so isDirectory is
        // checked again before failing.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            throw IOException("Cannot create video directory")
        }
        cleanupMediaCache(directory)
        val destination = File(directory, "Fenberix-${UUID.randomUUID()}.mp4")
        val part = File(directory, "${destination.name}.part")
        // Only one download runs per instance. A second concurrent call fails with
        // IllegalStateException.
        synchronized(this) {
            check(!closed && !downloading)
            downloading = true
        }
        try {
            // Created and stored under the lock cancel() takes, so either cancel() sees the call
            // or closed is already true and no call is made.
            val call = synchronized(this) {
                check(!closed)
                http.newCall(Request.Builder().url(camera.recordingUrl(item)).build())
                    .also { active = it }
            }
            call.execute().use { response ->
                if (response.code in setOf(401, 403)) throw ProviderAccessException(response.code)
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
                validateMp4File(part)
            }
            // Renaming under the lock means a cancel() arriving after writing cannot race with
            // publishing the file.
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
            synchronized(this) {
                active = null
                downloading = false
            }
        }
    }

    override fun cancel() {
        synchronized(this) {
            // Cancelling is permanent. Every later download() fails its closed check.
            closed = true
            active?.cancel()
            active = null
        }
    }

    override fun close() {
        cancel()
        http.connectionPool.evictAll()
    }

    companion object {
        /** Scrypted clip ids are 64 lowercase hex characters (see parseScryptedHistory). */
        val CLIP_ID = Regex("[a-f0-9]{64}")
        // 250 MiB, which is 262,144,000 bytes.
        const val MAX_BYTES = 250L * 1024 * 1024
    }
}
