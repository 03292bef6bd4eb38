/*
 * Downloads one Frigate event video for a gallery batch and keeps checking that access still
 * holds: before starting, on every HTTP request and in the downloader's own callback. cancel can
 * run on another thread, so closed is volatile and the active client is swapped under a lock.
 */
package com.fenberix.app

import android.content.Context
import java.io.File
import java.io.InterruptedIOException
import okhttp3.OkHttpClient

internal class FrigateBatchSource(
    private val c: Context,
    private val row: GalleryEvent,
    private val server: FrigateServer,
    private val camera: String,
    private val allowed: () -> Boolean,
) : GalleryBatchSource {
    @Volatile
    private var closed = false
    private val monitor = Any()
    private var client: FrigateVideoClient? = null
    private val key = CameraArrangement.key("frigate", server.baseUrl, camera)

    // Still allowed only while the stored server and the event's source match this transfer.
    override fun current(): Boolean = synchronized(ConfigurationAccess.monitor) {
        // Any failure while loading or checking yields false.
        runCatching {
            // Null when no server, or more than one, has this id.
            val exact = FrigateServerStore(c).load().singleOrNull { it.id == server.id }
            batchAccess(c, row, key, allowed) &&
                sameFrigateRecordingAccess(server, exact) &&
                GalleryBatchTransfer.frigateSource(FrigateServerStore(c).load(), row)
                    ?.let { it.first.id == server.id && it.second == camera } == true
        }.getOrDefault(false)
    }

    override fun download(directory: File): File {
        check(!closed && current())
        // Each request aborts with InterruptedIOException once the source is closed or access is
        // lost.
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            if (closed || !current()) throw InterruptedIOException("Gallery access changed")
            chain.proceed(chain.request())
        }.build()
        // Storing the client under the lock means cancel either closes it or has already set
        // closed so this check fails.
        val downloader = synchronized(monitor) {
            check(!closed)
            FrigateVideoClient(server, c, http) {
                if (closed || !current()) throw InterruptedIOException("Gallery access changed")
            }.also { client = it }
        }
        return try {
            downloader.download(
                camera = camera,
                interval = GalleryBatchTransfer.frigateInterval(row.event),
                eventId = GalleryBatchTransfer.frigateEventId(server, row.event),
                directory = directory,
            )
        } finally {
            // Cleared first so a later cancel does not close a finished downloader.
            synchronized(monitor) { client = null }
            downloader.close()
        }
    }

    override fun cancel() {
        synchronized(monitor) {
            closed = true
            client?.close()
        }
    }

    /**
     * The closed flag stays set, so any later download fails its check.
     */
    override fun close() = cancel()
}
