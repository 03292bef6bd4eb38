/*
 * Forwards decoded 16-bit PCM to the wrapped sink and hands the tap each slice the sink actually
 * consumed, stamped with its stream time. configure records the format, handleBuffer locates
 * partial writes within a buffer, and configure, flush, reset and an offset change clear the tap
 * so stale timestamps never mix with new ones.
 */
package com.fenberix.app

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import java.nio.ByteBuffer

class IpCameraAudioSink(
    sink: AudioSink,
    private val tap: IpLiveAudioTap
) : ForwardingAudioSink(sink) {
    private var format: IpLiveAudioFormat? = null
    private var currentBuffer: ByteBuffer? = null
    /**
     * Position of currentBuffer when it was first seen, so later partial writes of the same buffer
     * know how far into it they start.
     */
    private var origin = 0
    private var streamOffsetUs = 0L

    /**
     * Only raw PCM is accepted, so encoded passthrough never bypasses the tap.
     */
    override fun supportsFormat(format: Format): Boolean {
        return format.sampleMimeType == MimeTypes.AUDIO_RAW && super.supportsFormat(format)
    }

    override fun getFormatSupport(format: Format): Int {
        return if (format.sampleMimeType == MimeTypes.AUDIO_RAW) {
            super.getFormatSupport(format)
        } else {
            AudioSink.SINK_FORMAT_UNSUPPORTED
        }
    }

    @Throws(AudioSink.ConfigurationException::class)
    override fun configure(
        inputFormat: Format,
        specifiedBufferSize: Int,
        outputChannels: IntArray?
    ) {
        tap.clear()
        // Stays null for other encodings or when IpLiveAudioFormat throws, which stops tapping
        // while playback continues.
        format = if (inputFormat.pcmEncoding == C.ENCODING_PCM_16BIT) {
            runCatching {
                IpLiveAudioFormat(
                    inputFormat.sampleRate,
                    inputFormat.channelCount
                )
            }.getOrNull()
        } else {
            null
        }
        currentBuffer = null
        super.configure(inputFormat, specifiedBufferSize, outputChannels)
    }

    @Throws(
        AudioSink.InitializationException::class,
        AudioSink.WriteException::class
    )
    override fun handleBuffer(
        buffer: ByteBuffer,
        presentationTimeUs: Long,
        encodedAccessUnitCount: Int
    ): Boolean {
        // A buffer the sink only partly took comes back as the same object, so it keeps its
        // origin; a different object starts a new one.
        if (currentBuffer !== buffer) {
            currentBuffer = buffer
            origin = buffer.position()
        }
        val start = buffer.position()
        val copy = buffer.duplicate()
        val accepted = super.handleBuffer(
            buffer,
            presentationTimeUs,
            encodedAccessUnitCount
        )
        val format = format
        val count = buffer.position() - start
        if (format != null && count > 0) {
            copy.position(start)
            copy.limit(start + count)
            // Two bytes per sample: stereo starting 9600 bytes past origin is 2400 frames, which
            // at 48000 Hz adds 50000 µs.
            val frames = (start - origin).toLong() /
                (format.channelCount * 2L)
            val at = presentationTimeUs - streamOffsetUs +
                frames * 1_000_000L / format.sampleRate
            tap.offer(format, at, copy)
        }
        // Cleared after full acceptance so a reused buffer object gets a fresh origin.
        if (accepted) currentBuffer = null
        return accepted
    }

    override fun flush() {
        tap.clear()
        currentBuffer = null
        super.flush()
    }

    override fun reset() {
        tap.clear()
        currentBuffer = null
        super.reset()
    }

    override fun setOutputStreamOffsetUs(outputStreamOffsetUs: Long) {
        // Tapped times subtract this offset, so a change makes earlier tapped audio incomparable.
        if (streamOffsetUs != outputStreamOffsetUs) tap.clear()
        streamOffsetUs = outputStreamOffsetUs
        super.setOutputStreamOffsetUs(outputStreamOffsetUs)
    }
}
