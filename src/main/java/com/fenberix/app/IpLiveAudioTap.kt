/*
 * Buffers recent live PCM packets in memory so callers can fetch the audio that covers a time
 * window. offer copies each packet in, restarts the buffer on a format change or a backward
 * timestamp, and drops the oldest packets beyond 2 MiB or 512 packets. read cuts the packets to a
 * microsecond range in the expected format. recentFormat reports the format only while packets
 * keep arriving. Each public method synchronizes on the instance.
 */
package com.fenberix.app

import java.nio.ByteBuffer
import java.util.ArrayDeque

class IpLiveAudioTap(
    private val clockUs: () -> Long = { System.nanoTime() / 1_000 },
) {
    private val packets = ArrayDeque<IpLivePcm>()
    private var bytes = 0
    private var format: IpLiveAudioFormat? = null
    private var lastReceived = Long.MIN_VALUE

    @Synchronized
    fun clear() {
        packets.clear()
        bytes = 0
        format = null
        lastReceived = Long.MIN_VALUE
    }

    @Synchronized
    fun offer(
        next: IpLiveAudioFormat,
        timeUs: Long,
        buffer: ByteBuffer,
    ) {
        val length = buffer.remaining()
        val frameSize = next.channelCount * 2
        // Frames are channelCount*2 bytes. Packets with a negative time, no data, more than
        // MAX_BYTES or a partial frame are dropped without error.
        if (
            timeUs < 0 ||
            length == 0 ||
            length > MAX_BYTES ||
            length % frameSize != 0
        ) return
        // A format change or a timestamp going backwards starts a new stream.
        if (format != next ||
            packets.lastOrNull()?.timeUs?.let { timeUs < it } == true
        ) clear()
        format = next
        val copy = ByteArray(length)
        // Reading through a duplicate leaves the caller's buffer position unchanged.
        buffer.duplicate().get(copy)
        packets += IpLivePcm(
            format = next,
            timeUs = timeUs,
            bytes = copy,
        )
        bytes += length
        lastReceived = clockUs()
        // The new packet is at most MAX_BYTES and is added last, so trimming from the head never
        // removes it.
        while (bytes > MAX_BYTES || packets.size > 512) {
            bytes -= packets.removeFirst().bytes.size
        }
    }

    @Synchronized
    fun recentFormat(): IpLiveAudioFormat? =
        format?.takeIf {
            // The format expires 2.5 s after the last packet, and a clock reading earlier than
            // lastReceived also gives null.
            lastReceived != Long.MIN_VALUE &&
                clockUs() - lastReceived in 0..2_500_000L
        }

    @Synchronized
    fun read(
        fromUs: Long,
        untilUs: Long,
        expected: IpLiveAudioFormat,
    ): List<IpLivePcm> {
        require(fromUs >= 0 && untilUs >= fromUs)
        if (format != expected) return emptyList()
        val frameSize = expected.channelCount * 2
        return packets.mapNotNull { packet ->
            if (
                packet.endUs <= fromUs ||
                packet.timeUs >= untilUs
            ) return@mapNotNull null
            // The start frame rounds up so a slice never begins before fromUs. At 48 kHz with a 10
            // µs offset: (480,000 + 999,999) / 1,000,000 = 1.
            val startFrame =
                ((fromUs - packet.timeUs).coerceAtLeast(0) *
                    expected.sampleRate + 999_999) / 1_000_000
            val startOffset =
                startFrame.coerceAtMost(packet.bytes.size.toLong() / frameSize)
                    .toInt()
            // The end frame rounds down, so a slice never passes untilUs. Both offsets are capped
            // at the packet's whole frames.
            val endFrame =
                ((untilUs - packet.timeUs).coerceAtLeast(0) *
                    expected.sampleRate) / 1_000_000
            val endOffset =
                endFrame.coerceAtMost(packet.bytes.size.toLong() / frameSize)
                    .toInt()
            if (startOffset >= endOffset) null
            else IpLivePcm(
                format = expected,
                timeUs =
                    packet.timeUs +
                        (startOffset.toLong() * 1_000_000) / expected.sampleRate,
                bytes =
                    packet.bytes.copyOfRange(
                        startOffset * frameSize,
                        endOffset * frameSize,
                    ),
            )
        }
    }

    private companion object {
        const val MAX_BYTES = 2 * 1024 * 1024
    }
}
