/*
 * Produces an MP4 excerpt of a local video file on a worker thread. When the range covers the
 * whole file it byte-copies the source; otherwise it hands a Media3 Transformer job to the main
 * looper and polls a latch until the export finishes, fails, is cancelled or times out. Both paths
 * write to a .part.mp4 file, check it as MP4 and by duration, then rename it to a random final
 * name, deleting both files on any failure.
 */
package com.fenberix.app

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.metrics.LogSessionId
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.transformer.Codec
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object LocalVideoExcerptClipper {
    /**
     * Reads the container's duration tag; a missing, unparseable or non-positive value raises
     * IOException, and the retriever is released either way.
     */
    fun durationMs(file: File): Long {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()?.takeIf { it > 0L } ?: throw IOException("Missing media duration")
        } finally {
            retriever.release()
        }
    }

    fun clip(
        context: Context,
        source: File,
        range: EventExcerptRange,
        directory: File,
        cancelled: () -> Boolean = { false }
    ): File {
        // Must not run on the main thread, because it blocks while the export job runs there;
        // check throws IllegalStateException otherwise.
        check(Looper.myLooper() != Looper.getMainLooper())
        if (isDahuaDavFile(source)) throw DahuaVideoFormatException()
        checkMediaCopyActive(cancelled)
        val duration = durationMs(source)
        VideoExcerptExport.validate(range.startMs, range.endMs, duration)
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Cannot create excerpt directory")
        }
        cleanupMediaCache(directory)
        val output = File(directory, "Fenberix-${UUID.randomUUID()}.mp4")
        val temporary = File(directory, "${output.name}.part.mp4")
        // Whole-file range: the bytes are copied without re-encoding, and the copy must report
        // exactly the source duration. The also block runs only after a successful try and returns
        // output; the catch deletes both files before rethrowing.
        if (range.startMs == 0L && range.endMs == duration) try {
            checkMediaCopyActive(cancelled)
            validateMp4File(source)
            val bytes = source.length()
            FileInputStream(source).use {
                writeMediaPart(it, temporary, bytes, bytes, cancelled = cancelled)
            }
            checkMediaCopyActive(cancelled)
            validateMp4File(temporary)
            if (durationMs(temporary) != duration) throw IOException("Excerpt duration mismatch")
            checkMediaCopyActive(cancelled)
            if (!temporary.renameTo(output)) throw IOException("Cannot save excerpt")
            checkMediaCopyActive(cancelled)
        } catch (failure: Throwable) {
            temporary.delete()
            output.delete()
            throw failure
        }.also {
            temporary.delete()
            return output
        }
        // State shared with the main-thread job: the latch is released once by completion, error
        // or a skipped start; abandoned tells a late-running post not to start; error carries the
        // failure back; transformer keeps the instance so teardown can cancel it.
        val handler = Handler(Looper.getMainLooper())
        val finished = CountDownLatch(1)
        val abandoned = AtomicBoolean(false)
        val error = AtomicReference<Throwable?>(null)
        val transformer = arrayOfNulls<Transformer>(1)
        try {
            checkActive(cancelled)
            handler.post {
                // The caller already gave up before this post ran, so nothing is started.
                if (abandoned.get()) return@post finished.countDown()
                try {
                    val encoders = DefaultEncoderFactory.Builder(context.applicationContext).build()
                    // Forces both tracks through the encoders, so they are re-encoded to the H.264
                    // and AAC types set below rather than passed through.
                    val factory = object : Codec.EncoderFactory {
                        override fun videoNeedsEncoding() = true
                        override fun audioNeedsEncoding() = true
                        override fun createForVideoEncoding(format: Format, session: LogSessionId?) =
                            encoders.createForVideoEncoding(format, session)
                        override fun createForAudioEncoding(format: Format, session: LogSessionId?) =
                            encoders.createForAudioEncoding(format, session)
                    }
                    // Cuts at the exact start time rather than the nearest key frame; trim
                    // optimization is also turned off below, so the whole clip is encoded.
                    val item = MediaItem.Builder()
                        .setUri(Uri.fromFile(source))
                        .setClippingConfiguration(
                            MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionMs(range.startMs)
                                .setEndPositionMs(range.endMs)
                                .setStartsAtKeyFrame(false)
                                .build()
                        ).build()
                    val exporter = Transformer.Builder(context.applicationContext)
                        .setEncoderFactory(factory)
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .experimentalSetTrimOptimizationEnabled(false)
                        .addListener(object : Transformer.Listener {
                            override fun onCompleted(composition: Composition, result: ExportResult) =
                                finished.countDown()
                            override fun onError(
                                composition: Composition,
                                result: ExportResult,
                                failure: ExportException
                            ) {
                                error.set(failure)
                                finished.countDown()
                            }
                        }).build()
                    // Audio is resampled to 48 kHz before AAC encoding.
                    val audio = SonicAudioProcessor().apply { setOutputSampleRateHz(48_000) }
                    exporter.start(
                        EditedMediaItem.Builder(item)
                            .setEffects(Effects(listOf(audio), emptyList()))
                            .build(),
                        temporary.absolutePath
                    )
                    transformer[0] = exporter
                } catch (failure: Exception) {
                    error.set(failure)
                    finished.countDown()
                }
            }
            // Polls every 100 ms so cancellation and the ten-minute deadline are noticed while the
            // export runs; leaving the loop by throwing reaches the catch, which cancels the job.
            val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(10)
            while (!finished.await(100, TimeUnit.MILLISECONDS)) {
                checkActive(cancelled)
                if (System.nanoTime() > deadline) throw IOException("Excerpt export timed out")
            }
            checkActive(cancelled)
            error.get()?.let { throw IOException("Excerpt export failed", it) }
            validateMp4File(temporary)
            // Trimmed output may drift slightly: for a 15000 ms range an output of 15120 ms is
            // kept and 15200 ms is rejected.
            if (kotlin.math.abs(durationMs(temporary) - range.durationMs) > 150) {
                throw IOException("Excerpt duration mismatch")
            }
            checkActive(cancelled)
            if (!temporary.renameTo(output)) throw IOException("Cannot save excerpt")
            checkActive(cancelled)
        } catch (failure: Throwable) {
            // Teardown is posted because the transformer lives on the main looper; abandoned stops
            // a start that has not run yet, and the temporary file is deleted there after cancel.
            // output is deleted here in case the failure came after the rename.
            abandoned.set(true)
            handler.post {
                try {
                    transformer[0]?.cancel()
                } finally {
                    temporary.delete()
                }
            }
            output.delete()
            throw failure
        }
        // The same teardown runs on success to cancel the transformer and remove any leftover
        // temporary file.
        abandoned.set(true)
        handler.post {
            try {
                transformer[0]?.cancel()
            } finally {
                temporary.delete()
            }
        }
        return output
    }

    private fun checkActive(cancelled: () -> Boolean) {
        // Cancellation by callback or by thread interrupt is reported as IOException, which the
        // catch in clip handles like any other failure.
        if (cancelled() || Thread.currentThread().isInterrupted) throw IOException("Excerpt cancelled")
    }
}
