/*
 * Streams media into a file under cancellation, length and free-space limits, checks that a
 * finished file has a sound MP4 box layout, and prunes old generated cache files. writeMediaPart
 * opens the part file and passes a probe of its directory's usable space to copyMediaBytes.
 * copyMediaBytes then fsyncs nothing itself; writeMediaPart does that after the copy.
 * copyMediaBytes checks the cancel callback and the thread interrupt flag around every read, and
 * sends throttled progress through MediaProgressReporter. validateMp4File and cleanupMediaCache
 * stand alone and share no state with the copy path.
 */
package com.fenberix.app

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.io.RandomAccessFile

const val MEDIA_DOWNLOAD_TIMEOUT_SECONDS = 600L

// Free space kept untouched on the target volume while copying media.
const val MEDIA_STORAGE_RESERVE = 32L * 1024L * 1024L

/**
 * cleanupMediaCache uses matches(), so the whole name must fit: a lowercase-hex UUID-shaped stem,
 * an mp4 or dav extension, and an optional .part suffix.
 */
val GENERATED_MEDIA_CACHE_NAME =
    Regex("Fenberix-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.(mp4|dav)(?:\\.part)?")

/**
 * Reading isInterrupted leaves the interrupt flag set, so callers further up still see the
 * interrupt after the InterruptedIOException.
 */
@Throws(InterruptedIOException::class)
fun checkMediaCopyActive(cancelled: () -> Boolean) {
    if (cancelled() || Thread.currentThread().isInterrupted) {
        throw InterruptedIOException("Media copy cancelled")
    }
}

/**
 * An expected value of -1 means the length is unknown. The function returns the number of bytes
 * copied and throws on overrun, a stall, an empty stream, or a length mismatch.
 */
@Throws(IOException::class)
fun copyMediaBytes(
    input: InputStream,
    output: OutputStream,
    expected: Long,
    limit: Long,
    cancelled: () -> Boolean = { false },
    availableSpace: (() -> Long)? = null,
    progress: (MediaTransferProgress) -> Unit = {}
): Long {
    require(expected >= -1 && limit > 0)
    checkMediaCopyActive(cancelled)
    if (expected > limit) throw IOException("Media too large")
    // When the length is unknown this up-front check only requires the reserve to be free, because
    // the expected size is coerced to 0. Each chunk is checked again before it is written.
    requireMediaSpace(availableSpace, expected.coerceAtLeast(0))
    // The reporter sends 0 at once, so listeners see the transfer start before the first read
    // returns.
    val reporter = MediaProgressReporter(expected, progress).also { it.update(0) }
    val buffer = ByteArray(32768)
    var total = 0L
    while (true) {
        checkMediaCopyActive(cancelled)
        val read = input.read(buffer)
        checkMediaCopyActive(cancelled)
        if (read < 0) break
        // A read of 0 would loop forever, so it is treated as a failure.
        if (read == 0) throw IOException("Media transfer made no progress")
        // The check is written as a subtraction against the remaining room so that adding to total
        // cannot overflow. For example, with limit 100, total 90 and read 20, 20 > 10 throws
        // before anything is written.
        if (read > limit - total || expected >= 0 && read > expected - total) {
            throw IOException("Media length exceeded")
        }
        requireMediaSpace(availableSpace, read.toLong())
        output.write(buffer, 0, read)
        total += read
        reporter.update(total)
    }
    // An empty stream fails even when the length is unknown.
    if (total == 0L || expected >= 0 && total != expected) throw IOException("Incomplete media")
    output.flush()
    checkMediaCopyActive(cancelled)
    // force bypasses the 200 ms throttle so the final count is always delivered.
    reporter.update(total, force = true)
    checkMediaCopyActive(cancelled)
    return total
}

/**
 * A null probe skips the check. Otherwise MEDIA_STORAGE_RESERVE must stay free: with 40 MiB
 * usable, a 32 KiB chunk passes because 8 MiB is left above the reserve.
 */
private fun requireMediaSpace(availableSpace: (() -> Long)?, bytes: Long) {
    if (availableSpace != null && availableSpace() - MEDIA_STORAGE_RESERVE < bytes) {
        throw MediaStorageException()
    }
}

@Throws(IOException::class)
fun writeMediaPart(
    input: InputStream,
    part: File,
    expected: Long,
    limit: Long,
    progress: (MediaTransferProgress) -> Unit = {},
    cancelled: () -> Boolean
) {
    // FileOutputStream truncates any existing part file. A missing parent makes the probe return
    // 0, which always fails the space check.
    FileOutputStream(part).use { output ->
        copyMediaBytes(
            input,
            output,
            expected,
            limit,
            cancelled,
            { part.parentFile?.usableSpace ?: 0L },
            progress
        )
        // The data is forced to storage before the stream closes and the function returns.
        output.fd.sync()
        checkMediaCopyActive(cancelled)
    }
}

/**
 * Checks that a file is an MP4: its top-level boxes fill it exactly, the first is "ftyp" and one
 * is "moov". Anything else throws, so a truncated or foreign download is never kept.
 */
@Throws(IOException::class)
fun validateMp4File(file: File) {
    RandomAccessFile(file, "r").use { input ->
        val length = input.length()
        val types = mutableSetOf<String>()
        var position = 0L
        while (position < length) {
            if (length - position < 8) throw IOException("Invalid MP4 file")
            input.seek(position)
            // A size of 1 means a 64-bit size follows; 0 means the box runs to the end of the file.
            var size = input.readInt().toLong() and 0xffff_ffffL
            val type = ByteArray(4).also(input::readFully).toString(Charsets.US_ASCII)
            // A size of 1 with fewer than 16 bytes left keeps an 8-byte header, so the check below
            // rejects it because 1 < 8.
            val header = if (size == 1L && length - position >= 16) 16L.also { size = input.readLong() } else 8L
            if (size == 0L) size = length - position
            // The box must hold at least its own header and must not run past the end of the file.
            if (size < header || size > length - position) throw IOException("Invalid MP4 file")
            if (position == 0L && type != "ftyp") throw IOException("Invalid MP4 file")
            types += type
            // Boxes are skipped by size, so only top-level types are recorded and nested boxes are
            // never read.
            position += size
        }
        if ("moov" !in types) throw IOException("Invalid MP4 file")
    }
}

/**
 * listFiles returning null becomes an empty list. The canonical-path checks keep only entries
 * whose resolved path is the entry itself inside the directory. Files last modified more than 24
 * hours before now are deleted, and any failed delete is ignored.
 */
fun cleanupMediaCache(directory: File, now: Long = System.currentTimeMillis()) {
    directory.listFiles().orEmpty()
        .filter { file ->
            file.name.matches(GENERATED_MEDIA_CACHE_NAME) &&
                file.isFile &&
                file.canonicalFile.parentFile == directory.canonicalFile &&
                file.canonicalFile == File(directory.canonicalFile, file.name) &&
                file.lastModified() < now - 24L * 60L * 60L * 1000L
        }
        .forEach { file -> file.delete() }
}
