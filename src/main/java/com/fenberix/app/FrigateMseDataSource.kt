/*
 * Turns a push-style WebSocket stream into Media3's pull-based read model. Each received byte
 * array goes into a bounded queue, and read() blocks on that queue, copying each chunk out in
 * pieces. Both fail() and close() clear the queue and enqueue an empty array, so a reader blocked
 * in poll() wakes up and checks the volatile closed and failed flags. The byte total in
 * queuedBytes rises when a chunk is queued and falls when read() takes it. The source cannot seek,
 * and its length is reported as unknown.
 */
package com.fenberix.app

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.WebSocket

@OptIn(UnstableApi::class)
internal class FrigateMseDataSource(
    private val connect: (
        onData: (ByteArray) -> Unit,
        onError: () -> Unit
    ) -> WebSocket
) : BaseDataSource(true) {
    /**
     * Bounded by count here and by total size through queuedBytes, so a slow reader fails the
     * source instead of growing memory.
     */
    private val chunks = ArrayBlockingQueue<ByteArray>(MAX_QUEUED_CHUNKS)
    private val queuedBytes = AtomicInteger()

    private var source: Uri? = null
    private var socket: WebSocket? = null
    private var opened = false
    /**
     * Chunk currently being copied out; offset is the position within it, and read() takes the
     * next chunk once offset reaches its size.
     */
    private var current = ByteArray(0)
    private var offset = 0

    /**
     * Starts true, so read() before open() reports end of input.
     */
    @Volatile private var closed = true
    @Volatile private var failed = false
    @Volatile private var failure: IOException? = null

    override fun getUri(): Uri? = source

    override fun open(dataSpec: DataSpec): Long {
        // Only a start at byte 0 is accepted.
        require(dataSpec.position == 0L) {
            "Live source is not seekable"
        }
        transferInitializing(dataSpec)

        source = dataSpec.uri
        // Resets every field so a reopened instance sees no leftover chunks or earlier failure.
        chunks.clear()
        queuedBytes.set(0)
        current = ByteArray(0)
        offset = 0
        closed = false
        failed = false
        failure = null
        opened = true

        socket = connect(
            { bytes ->
                if (!closed && !failed) {
                    // Bytes are counted before the offer, so with 8 MiB minus 100 bytes already
                    // queued, a 200-byte chunk fails the source.
                    val total = queuedBytes.addAndGet(bytes.size)
                    if (total > MAX_QUEUED_BYTES || !chunks.offer(bytes)) {
                        fail(IOException("Live video buffer exceeded"))
                    }
                }
            },
            object : FrigateMseFailureCallback {
                override fun failed(error: Throwable) {
                    fail(error)
                }
            }
        )
        transferStarted(dataSpec)
        // A live stream has no known length.
        return C.LENGTH_UNSET.toLong()
    }

    private fun fail(error: Throwable) {
        synchronized(this) {
            // Only the first failure is recorded, and none is recorded after close().
            if (closed || failed) return
            // Non-IO errors are wrapped so read() can rethrow them as IOException.
            failure = error as? IOException
                ?: IOException("Live video transport unavailable", error)
            failed = true

            // Drop pending data and wake any reader blocked in poll() with the
            // empty sentinel; the reader checks failed/closed before using it.
            chunks.clear()
            chunks.offer(ByteArray(0))
            socket?.cancel()
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // Close is checked before failure, so a closed source ends cleanly even if it also failed.
        if (length == 0) return 0
        if (closed) return C.RESULT_END_OF_INPUT
        if (failed) throw failure
            ?: IOException("Live video transport unavailable")

        if (this.offset == current.size) {
            current = try {
                // Waits up to CHUNK_TIMEOUT_MS; no data in that time becomes a
                // SocketTimeoutException.
                chunks.poll(CHUNK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    ?: throw SocketTimeoutException("Live video timed out")
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that catching cleared.
                Thread.currentThread().interrupt()
                throw IOException("Live video interrupted")
            }

            // The wake-up may be the close or fail sentinel, so the flags are checked again before
            // the chunk is used.
            if (closed) return C.RESULT_END_OF_INPUT
            if (failed) {
                throw failure ?: IOException("Live video transport ended")
            }

            // An empty chunk is the end-of-transport sentinel.
            if (current.isEmpty()) throw IOException("Live video transport ended")
            // Only real chunks are subtracted, matching the add in the data callback.
            queuedBytes.addAndGet(-current.size)
            this.offset = 0
        }

        // For example, a 1000-byte chunk at offset 600 with length 4096 yields 400, and the next
        // call takes a new chunk.
        val count = minOf(length, current.size - this.offset)
        current.copyInto(buffer, offset, startIndex = this.offset, endIndex = this.offset + count)
        this.offset += count
        bytesTransferred(count)
        return count
    }

    override fun close() {
        // Set first, so the data callback stops queueing and a woken reader returns end of input.
        closed = true
        socket?.cancel()
        socket = null
        chunks.clear()
        chunks.offer(ByteArray(0))
        current = ByteArray(0)
        source = null
        // transferEnded() runs once per successful open, even if close() is called repeatedly.
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    private companion object {
        const val MAX_QUEUED_CHUNKS = 1024
        // Upper bound on bytes waiting in the queue; exceeding it fails the
        // source instead of buffering without limit.
        const val MAX_QUEUED_BYTES = 8 * 1024 * 1024
        const val CHUNK_TIMEOUT_MS = 15_000L
    }
}
