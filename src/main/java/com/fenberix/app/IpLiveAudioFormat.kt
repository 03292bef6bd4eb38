/*
 * Holds a PCM sample rate and channel count. Construction throws IllegalArgumentException for a
 * rate outside the listed set or a channel count other than one or two.
 */
package com.fenberix.app

data class IpLiveAudioFormat(
    val sampleRate: Int,
    val channelCount: Int,
) {
    init {
        require(
            sampleRate in setOf(
                8_000,
                11_025,
                12_000,
                16_000,
                22_050,
                24_000,
                32_000,
                44_100,
                48_000,
                64_000,
                88_200,
                96_000,
            ),
        ) { "Unsupported PCM sample rate" }
        require(channelCount in 1..2) {
            "PCM must be mono or stereo"
        }
    }
}
