/*
 * Downloads one gallery event's recording from a provider camera in two phases. First it pages
 * history through a ProviderRepository to find the exact recording, then it transfers that
 * recording through a RecordingVideoClient. Access is rechecked before each phase and on every
 * page or transfer callback. cancel can run from any thread: it sets closed and cancels whichever
 * phase object is stored at that moment.
 */
package com.fenberix.app

import android.content.Context
import java.io.File
import java.io.InterruptedIOException

internal class ProviderBatchSource(
    private val context: Context,
    private val row: GalleryEvent,
    private val camera: ProviderCamera,
    private val allowed: () -> Boolean
) : GalleryBatchSource {
    private val monitor = Any()
    @Volatile
    private var closed = false
    private var repository: ProviderRepository? = null
    private var client: RecordingVideoClient? = null

    /**
     * Under the shared configuration lock, this re-reads the saved camera with this key (null
     * unless exactly one matches) and requires both access checks to pass. Any exception yields
     * false.
     */
    override fun current(): Boolean = synchronized(ConfigurationAccess.monitor) {
        runCatching {
            val latest = ProviderRepository.cameras(context).filter { it.key == camera.key }.singleOrNull()
            batchAccess(context, row, camera.key, allowed) && sameSavedVideoAccess(camera, latest)
        }.getOrDefault(false)
    }

    override fun download(directory: File): File {
        check(!closed && current())
        // Publishing the repository under monitor lets a concurrent cancel reach it.
        val repo = synchronized(monitor) { check(!closed); ProviderRepository().also { repository = it } }
        val pages = ArrayList<ProviderHistoryPage>()
        val recording = try {
            findEventReviewRecording(row.event, camera.id) { start, end ->
                if (closed || !current()) throw InterruptedIOException("Gallery access changed")
                repo.history(camera, start, end).also(pages::add)
            }
            GalleryBatchTransfer.exactProviderRecording(row.event, camera.id, camera.qualifiedId, pages)
                ?: throw FrigateRecordingUnavailableException()
        } finally {
            // Cleared before closing, so cancel never touches a closed repository.
            synchronized(monitor) { repository = null }
            repo.close()
        }
        val startTime = requireNotNull(row.event.startTime)
        val endTime = row.event.endTime ?: startTime
        // The recording must cover the event: it starts at or before the event's start, ends after
        // that start, and ends no earlier than the event's end.
        require(exportableRecording(camera, recording) &&
            recording.camera == camera.id && recording.start <= startTime &&
            recording.end > startTime && recording.end >= endTime)
        check(!closed && current())
        val videoClient = synchronized(monitor) {
            check(!closed)
            recordingVideoClient(camera) {
                if (closed || !current()) throw InterruptedIOException("Gallery access changed")
            }.also { client = it }
        }
        return try {
            videoClient.download(recording, directory)
        } finally {
            synchronized(monitor) { client = null }
            videoClient.close()
        }
    }

    override fun cancel() {
        synchronized(monitor) {
            closed = true
            repository?.cancel()
            client?.cancel()
        }
    }

    override fun close() = cancel()
}
