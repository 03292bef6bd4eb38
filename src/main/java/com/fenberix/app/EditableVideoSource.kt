/*
 * Turns a local MP4 into a file that can be edited, either by returning the input itself or by
 * remuxing its samples into a new MP4 without re-encoding. prepare drives the whole process: it
 * checks the input, takes a fast path for files without movie fragments, and otherwise reads the
 * samples twice with MediaExtractor, first to count them and then to copy them through Mp4Writer,
 * a wrapper around Media3's Mp4Muxer. verify then reopens both files and compares every sample's
 * bytes, timestamps and flags. A single 16 MiB direct buffer is shared by the count pass, the copy
 * pass and the input side of verify. The local active() check runs between steps to stop on
 * cancellation, after ten minutes, or when the input file changes. Output is written to a .part
 * file and renamed only after verification; on failure both names are deleted.
 */
package com.fenberix.app

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.Looper
import androidx.media3.common.Format
import androidx.media3.container.Mp4OrientationData
import androidx.media3.muxer.Mp4Muxer
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.MuxerException
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.abs

internal object EditableVideoSource {
    /**
     * Twenty-four hours in microseconds (86,400,000,000). It bounds every sample timestamp and the
     * overall span end - start, and it matches the 86_400_000 ms duration range used for whole
     * files.
     */
    private const val MAX_DURATION_US = 24L * 60 * 60 * 1_000_000
    /**
     * 250 MiB (262,144,000 bytes). It caps the input file length and the total sample bytes in the
     * first pass; the pending output may exceed it by one sample's worth.
     */
    private const val MAX_BYTES = 250L * 1024 * 1024
    private const val MAX_SAMPLES = 2_000_000
    /**
     * Capacity of each direct sample buffer. On API 28 and later, larger samples are rejected
     * before they are read; on older versions, only the return value of readSampleData is checked.
     */
    private const val MAX_SAMPLE_BYTES = 16 * 1024 * 1024

    private data class Track(
        val format: MediaFormat,
        val mime: String,
    )

    /**
     * Must be called off the main thread. It returns either input itself or a new verified file in
     * directory. The cancel lambda is polled through checkMediaCopyActive at every step.
     */
    fun prepare(
        context: Context,
        input: File,
        directory: File,
        cancel: () -> Boolean = { false },
    ): File {
        check(Looper.myLooper() != Looper.getMainLooper())
        val deadlineNs = System.nanoTime() + TimeUnit.MINUTES.toNanos(10)
        checkMediaCopyActive(cancel)
        // Size and modification time are recorded once here, so active() can detect any later edit
        // to the input.
        val inputBytes = input.length()
        val inputModified = input.lastModified()
        if (!input.isFile || inputBytes !in 1..MAX_BYTES) throw IOException("Invalid editable media size")
        validateMp4File(input)
        fun active() {
            checkMediaCopyActive(cancel)
            if (System.nanoTime() > deadlineNs) throw IOException("Media preparation timed out")
            if (!input.isFile || input.length() != inputBytes || input.lastModified() != inputModified) {
                throw IOException("Original media changed")
            }
        }
        active()
        // If reading the duration fails, the result becomes null, which skips the fast path and
        // leads to remuxing.
        val durationMs = runCatching { LocalVideoExcerptClipper.durationMs(input) }.getOrNull()
        // Fast path: the input is returned as it is when it has no top-level moof box and its
        // duration is between 1 ms and 24 h.
        if (!fragmented(input) && durationMs != null && durationMs in 1L..86_400_000L) {
            active()
            return input
        }
        // formats already requires one or two tracks. This check then demands exactly one video
        // track, at most one audio track, and only AVC, HEVC or AAC.
        val tracks = formats(input)
        if (tracks.count { it.mime.startsWith("video/") } != 1 ||
            tracks.count { it.mime.startsWith("audio/") } > 1 ||
            tracks.any { it.mime !in setOf("video/avc", "video/hevc", "audio/mp4a-latm") }
        ) throw IOException("Unsupported lossless MP4 preparation")
        val buffer = ByteBuffer.allocateDirect(MAX_SAMPLE_BYTES)
        val counts = IntArray(tracks.size)
        // Holds each track's previous timestamp; it is used only for the pre-7.1 reordering check.
        val lastSample = arrayOfNulls<Long>(tracks.size)
        // start and end are the minimum and maximum times across all tracks. For example, if audio
        // begins at -21333 µs and video at 0, then start is -21333 and every written timestamp is
        // shifted by +21333, so audio starts at 0.
        var start = Long.MAX_VALUE
        var end = Long.MIN_VALUE
        // First pass: count samples per track and find the common time origin.
        extractor(input) { extractor ->
            for (track in tracks.indices) extractor.selectTrack(track)
            var samples = 0
            var totalBytes = 0L
            while (extractor.sampleTrackIndex >= 0) {
                active()
                val track = extractor.sampleTrackIndex
                val time = extractor.sampleTime
                if (time !in -MAX_DURATION_US..MAX_DURATION_US) throw IOException("Invalid MP4 timestamp")
                sample(extractor, buffer)
                // sample() sets the buffer's limit to the sample size, so remaining() equals the
                // bytes just read.
                totalBytes += buffer.remaining()
                samples++
                if (samples > MAX_SAMPLES || totalBytes > MAX_BYTES) {
                    throw IOException("Media sample limit exceeded")
                }
                // Below API 25, a track whose timestamp goes backwards, as with B-frame
                // reordering, is rejected.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && lastSample[track]?.let { time < it } == true) {
                    throw IOException("Reordered video requires Android 7.1 or later")
                }
                lastSample[track] = time
                counts[track]++
                start = minOf(start, time)
                end = maxOf(end, time)
                // If advance() returns false, the loop ends even before sampleTrackIndex turns
                // negative.
                if (!extractor.advance()) break
            }
        }
        // Every track needs at least one sample, and the span must be positive, so a file whose
        // only sample times are all equal (span 0) fails.
        if (counts.any { it == 0 } || end - start !in 1..MAX_DURATION_US) {
            throw IOException("Missing or invalid media samples")
        }
        active()
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create editable media directory")
        // The random name keeps outputs apart. The .part file holds the data until verification,
        // so an unfinished file never carries the final name.
        val output = File(directory, "Fenberix-${UUID.randomUUID()}.mp4")
        val pending = File(directory, "${output.name}.part")
        try {
            active()
            val writer = Mp4Writer(pending)
            try {
                val video = tracks.first { it.mime.startsWith("video/") }
                val rotation = if (video.format.containsKey(MediaFormat.KEY_ROTATION)) {
                    video.format.getInteger(MediaFormat.KEY_ROTATION)
                } else 0
                if (rotation !in setOf(0, 90, 180, 270)) throw IOException("Invalid video orientation")
                writer.setOrientationHint(rotation)
                // Handles are created in the order of tracks, so handles[i] corresponds to
                // extractor track i.
                val handles = tracks.map { writer.addTrack(it.format.muxerFormat()) }
                val written = IntArray(tracks.size)
                // Second pass: copy every sample, shifted to the common origin.
                extractor(input) { extractor ->
                    for (track in tracks.indices) extractor.selectTrack(track)
                    while (extractor.sampleTrackIndex >= 0) {
                        active()
                        val track = extractor.sampleTrackIndex
                        val bytes = sample(extractor, buffer)
                        val adjusted = extractor.sampleTime - start
                        // The same shift as in the first pass. Because start was the minimum, any
                        // value outside 0..MAX_DURATION_US means the input was read differently
                        // the second time.
                        if (adjusted !in 0..MAX_DURATION_US) throw IOException("Original media sample changed")
                        written[track]++
                        if (written[track] > counts[track]) throw IOException("Original media sample changed")
                        val info = MediaCodec.BufferInfo().apply {
                            set(0, bytes, adjusted, extractor.sampleFlags and MediaCodec.BUFFER_FLAG_KEY_FRAME)
                        }
                        writer.writeSampleData(handles[track], buffer, info)
                        // Checked after every write, which allows the pending file one sample's
                        // worth of bytes beyond MAX_BYTES.
                        if (pending.length() > MAX_BYTES + MAX_SAMPLE_BYTES) {
                            throw IOException("Prepared MP4 size limit exceeded")
                        }
                        if (!extractor.advance()) break
                    }
                }
                // written can never exceed counts, so only a shortfall can reach this check.
                if (!written.contentEquals(counts)) throw IOException("Original media sample count changed")
                active()
            } finally {
                writer.close()
            }
            active()
            // The result goes through the same validation and duration range as the input.
            validateMp4File(pending)
            if (LocalVideoExcerptClipper.durationMs(pending) !in 1L..86_400_000L) {
                throw IOException("Invalid prepared duration")
            }
            // active is passed along so the deadline, cancellation and input-change checks keep
            // running during the comparison.
            verify(input, pending, tracks, counts, start, buffer, ::active)
            active()
            if (!pending.renameTo(output)) throw IOException("Cannot publish editable MP4")
            active()
            pending.delete()
            return output
        } catch (error: RuntimeException) {
            pending.delete()
            output.delete()
            throw IOException("Cannot prepare editable MP4", error)
        } catch (error: Throwable) {
            pending.delete()
            output.delete()
            throw error
        }
    }

    /**
     * Builds a Media3 Format from a MediaFormat: width, height, rotation and frame rate for video,
     * channel count and sample rate otherwise, plus any language, encoder delay, padding and
     * codec-specific data.
     */
    private fun MediaFormat.muxerFormat(): Format {
        val mime = requireNotNull(getString(MediaFormat.KEY_MIME))
        val format = Format.Builder().setSampleMimeType(mime)
        if (mime.startsWith("video/")) {
            format.setWidth(getInteger(MediaFormat.KEY_WIDTH)).setHeight(getInteger(MediaFormat.KEY_HEIGHT))
            if (containsKey(MediaFormat.KEY_ROTATION)) format.setRotationDegrees(getInteger(MediaFormat.KEY_ROTATION))
            if (containsKey(MediaFormat.KEY_FRAME_RATE)) {
                // The frame rate may be stored as an int or a float; getInteger throws
                // ClassCastException on a float, so getFloat is tried next.
                format.setFrameRate(try {
                    getInteger(MediaFormat.KEY_FRAME_RATE).toFloat()
                } catch (error: ClassCastException) {
                    getFloat(MediaFormat.KEY_FRAME_RATE)
                })
            }
        } else {
            format.setChannelCount(getInteger(MediaFormat.KEY_CHANNEL_COUNT))
                .setSampleRate(getInteger(MediaFormat.KEY_SAMPLE_RATE))
        }
        if (containsKey(MediaFormat.KEY_LANGUAGE)) format.setLanguage(getString(MediaFormat.KEY_LANGUAGE))
        if (containsKey(MediaFormat.KEY_ENCODER_DELAY)) {
            format.setEncoderDelay(getInteger(MediaFormat.KEY_ENCODER_DELAY))
        }
        if (containsKey(MediaFormat.KEY_ENCODER_PADDING)) {
            format.setEncoderPadding(getInteger(MediaFormat.KEY_ENCODER_PADDING))
        }
        // Copies csd-0 through csd-7 into byte arrays, skipping missing keys. duplicate() leaves
        // the format's own buffer position untouched.
        val csd = (0..7).mapNotNull { index ->
            getByteBuffer("csd-$index")?.run {
                val data = duplicate()
                ByteArray(data.remaining()).also(data::get)
            }
        }
        return format.setInitializationData(csd).build()
    }

    /**
     * Checks one track at a time: fresh extractors for both files select only that track and are
     * read in lockstep, so sample i of the source is compared with sample i of the output.
     */
    private fun verify(
        input: File,
        output: File,
        tracks: List<Track>,
        counts: IntArray,
        sourceOrigin: Long,
        inputBuffer: ByteBuffer,
        active: () -> Unit,
    ) {
        val prepared = formats(output)
        // The comparison is between lists, so tracks must also keep their order.
        if (prepared.map { it.mime } != tracks.map { it.mime }) throw IOException("Prepared MP4 lost a media track")
        val outputBuffer = ByteBuffer.allocateDirect(MAX_SAMPLE_BYTES)
        // ByteBuffer equality compares the remaining bytes, so the codec configuration must match
        // byte for byte; it may also be absent from both files.
        tracks.indices.forEach { index ->
            (0..7).map { "csd-$it" }.forEach { key ->
                if (tracks[index].format.getByteBuffer(key)?.duplicate() !=
                    prepared[index].format.getByteBuffer(key)?.duplicate()
                ) throw IOException("Prepared MP4 changed codec configuration")
            }
            extractor(input) { source ->
                extractor(output) { target ->
                    source.selectTrack(index)
                    target.selectTrack(index)
                    var samples = 0
                    var previous: Pair<Long, Long>? = null
                    while (source.sampleTrackIndex >= 0 && target.sampleTrackIndex >= 0) {
                        active()
                        val inputBytes = sample(source, inputBuffer)
                        val outputBytes = sample(target, outputBuffer)
                        // sample() leaves both buffers at position 0 with limit equal to the
                        // sample size, so equals compares exactly the sample bytes.
                        if (inputBytes != outputBytes || inputBuffer != outputBuffer) {
                            throw IOException("Prepared MP4 changed compressed sample")
                        }
                        val sourceTime = source.sampleTime
                        val outputTime = target.sampleTime
                        val desiredOutput = sourceTime - sourceOrigin
                        // Output timestamps must keep each sample's offset from the common origin.
                        val residual = outputTime - desiredOutput
                        val expectedStep = previous?.let { sourceTime - it.first }
                        val actualStep = previous?.let { outputTime - it.second }
                        // Allows 1 ms of drift. For example, source 40000 with origin -21333 gives
                        // a desired time of 61333; an output of 61000 has a residual of -333 and
                        // passes. Consecutive steps may also differ by at most 1000 µs.
                        if (abs(residual) > 1_000 ||
                            (expectedStep != null && actualStep != null && abs(actualStep - expectedStep) > 1_000)
                        ) {
                            throw IOException(
                                "Prepared MP4 changed the common A/V clock: mime=${tracks[index].mime} " +
                                    "sample=$samples sourcePTS=$sourceTime targetPTS=$outputTime " +
                                    "globalOrigin=$sourceOrigin residualUs=$residual " +
                                    "sourceDelta=$expectedStep targetDelta=$actualStep",
                            )
                        }
                        // Video flags must match exactly; audio flags are not compared.
                        if (tracks[index].mime.startsWith("video/") &&
                            source.sampleFlags != target.sampleFlags
                        ) throw IOException("Prepared MP4 changed video synchronization flags")
                        previous = sourceTime to outputTime
                        samples++
                        val sourceHasMore = source.advance()
                        val outputHasMore = target.advance()
                        // Both extractors advance together, so a difference here means the two
                        // files hold different numbers of samples for this track.
                        if (sourceHasMore != outputHasMore) throw IOException("Prepared MP4 sample count mismatch")
                        if (!sourceHasMore) break
                    }
                    // The match must also cover the first pass's count, so a file truncated on
                    // both sides equally still fails.
                    if (samples != counts[index]) throw IOException("Prepared MP4 lost samples")
                }
            }
        }
    }

    /**
     * Reads the current sample into buffer from offset 0, sets position 0 and limit equal to its
     * size, and returns that size. Any flag other than sync, such as encrypted or partial-frame,
     * is rejected.
     */
    private fun sample(extractor: MediaExtractor, buffer: ByteBuffer): Int {
        val flags = extractor.sampleFlags
        if (flags and MediaExtractor.SAMPLE_FLAG_SYNC.inv() != 0) {
            throw IOException("Encrypted or partial media samples are not supported")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && extractor.sampleSize > MAX_SAMPLE_BYTES) {
            throw IOException("Media sample size limit exceeded")
        }
        (buffer as Buffer).clear()
        val bytes = extractor.readSampleData(buffer, 0)
        // A zero or negative result, for example -1 at the end of the stream, is rejected.
        if (bytes !in 1..buffer.capacity()) throw IOException("Invalid media sample size")
        (buffer as Buffer).position(0)
        (buffer as Buffer).limit(bytes)
        return bytes
    }

    private fun formats(file: File): List<Track> = extractor(file) { extractor ->
        if (extractor.trackCount !in 1..2) throw IOException("Unsupported media track count")
        (0 until extractor.trackCount).map { index ->
            val format = extractor.getTrackFormat(index)
            Track(format, format.getString(MediaFormat.KEY_MIME) ?: throw IOException("Missing media track format"))
        }
    }

    /**
     * The extractor is released even when setDataSource or block throws; being inline, block may
     * return a value directly.
     */
    private inline fun <T> extractor(file: File, block: (MediaExtractor) -> T): T {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            block(extractor)
        } finally {
            extractor.release()
        }
    }

    // Walks the top-level boxes looking for a movie fragment.
    private fun fragmented(file: File): Boolean = RandomAccessFile(file, "r").use { input ->
        var position = 0L
        while (position + 8 <= input.length()) {
            input.seek(position)
            // readInt is signed, so the mask turns the 32-bit box size into its unsigned value.
            var size = input.readInt().toLong() and 0xffff_ffffL
            val type = ByteArray(4).also(input::readFully).toString(Charsets.US_ASCII)
            val header: Long
            // A size of 1 means a 64-bit size follows the type, making the header 16 bytes.
            if (size == 1L) {
                size = input.readLong()
                header = 16L
            } else header = 8L
            // A size of 0 means the box runs to the end of the file.
            if (size == 0L) size = input.length() - position
            // Sizes below the header or past the end of the file throw, which stops prepare before
            // the fast path. For example, a "ftyp" box of size 32 advances position by 32.
            if (size < header || size > input.length() - position) throw IOException("Invalid MP4 box")
            if (type == "moof") return true
            position += size
        }
        false
    }

    /**
     * Wraps Mp4Muxer over a FileOutputStream and turns MuxerException into IOException. Sample
     * copying is enabled, so the shared buffer can be refilled right after each write.
     */
    private class Mp4Writer(output: File) : Closeable {
        private val stream = FileOutputStream(output)
        private val muxer: Mp4Muxer = try {
            Mp4Muxer.Builder(stream).setSampleCopyingEnabled(true)
                .setLastSampleDurationBehavior(Mp4Muxer.LAST_SAMPLE_DURATION_BEHAVIOR_SET_FROM_END_OF_STREAM_BUFFER_OR_DUPLICATE_PREVIOUS)
                .build()
        } catch (error: Exception) {
            // If the builder fails, the stream is closed before the exception is rethrown, so the
            // pending file is not left open.
            stream.close()
            throw IOException("Media3 MP4 writer unavailable", error)
        }

        fun setOrientationHint(degrees: Int) {
            muxer.addMetadataEntry(Mp4OrientationData(degrees))
        }

        fun addTrack(format: Format): Int = try {
            muxer.addTrack(format)
        } catch (error: MuxerException) {
            throw IOException("Media3 MP4 write failed", error)
        }

        fun writeSampleData(track: Int, data: ByteBuffer, info: MediaCodec.BufferInfo) {
            try {
                // The MediaCodec offset is dropped; prepare always passes offset 0 with the buffer
                // positioned at 0.
                muxer.writeSampleData(track, data, BufferInfo(info.presentationTimeUs, info.size, info.flags))
            } catch (error: MuxerException) {
                throw IOException("Media3 MP4 write failed", error)
            }
        }

        override fun close() {
            try {
                muxer.close()
            } catch (error: MuxerException) {
                throw IOException("Media3 MP4 write failed", error)
            } finally {
                // The stream is closed even when closing the muxer throws.
                stream.close()
            }
        }
    }
}
