/*
 * One PCM block with its start time. endUs adds whole frames over the sample rate: 2,400 frames at
 * 48 kHz add 50,000 µs.
 */
package com.fenberix.app

data class IpLivePcm(
    val format: IpLiveAudioFormat,
    val timeUs: Long,
    val bytes: ByteArray,
) {
    val endUs: Long
        get() = timeUs +
            (bytes.size.toLong() /
                (format.channelCount * 2) * 1_000_000) /
            format.sampleRate
}
