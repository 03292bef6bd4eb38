/*
 * Turns an ExoPlayer's callbacks into diagnostic observations. Once the first frame has rendered,
 * each frame, size or track change reports a Decoded observation with the dimensions, codec and
 * audio presence. A playback error reports Failed with its error code. The current predicate gates
 * every emission, so a stale run stays silent.
 */
package com.fenberix.app

import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

fun observeDiagnosticVideo(
    player: ExoPlayer,
    current: () -> Boolean,
    emit: (DiagnosticVideoObservation) -> Unit,
) {
    // Stays false until onRenderedFirstFrame, so size and track events that arrive before any
    // frame is drawn publish nothing.
    var rendered = false
    fun publish() {
        if (!current() || !rendered) return
        val size = player.videoSize
        // An unknown or zero size yields no observation; a later size or track change retries.
        if (size.width <= 0 || size.height <= 0) return
        val codec =
            when (player.videoFormat?.sampleMimeType) {
                MimeTypes.VIDEO_H264 -> DiagnosticCodec.H264
                MimeTypes.VIDEO_H265 -> DiagnosticCodec.H265
                MimeTypes.VIDEO_AV1 -> DiagnosticCodec.AV1
                MimeTypes.VIDEO_VP9 -> DiagnosticCodec.VP9
                MimeTypes.VIDEO_VP8 -> DiagnosticCodec.VP8
                // No video format at all maps to Unknown, while any MIME type not listed above
                // maps to Other.
                null -> DiagnosticCodec.Unknown
                else -> DiagnosticCodec.Other
            }
        val groups = player.currentTracks.groups
        val audio =
            when {
                // An empty group list means the tracks are not known yet, which is distinct from
                // known tracks that have no audio.
                groups.isEmpty() -> DiagnosticAudio.Unknown
                groups.any { it.type == C.TRACK_TYPE_AUDIO } -> DiagnosticAudio.Present
                else -> DiagnosticAudio.Absent
            }
        emit(
            DiagnosticVideoObservation(
                state = DiagnosticVideoState.Decoded,
                width = size.width,
                height = size.height,
                codec = codec,
                audio = audio,
            ),
        )
    }
    player.addListener(
        object : Player.Listener {
            override fun onRenderedFirstFrame() {
                rendered = true
                publish()
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) = publish()

            override fun onTracksChanged(tracks: Tracks) = publish()

            // Errors are reported even before a frame renders; only the current check applies.
            override fun onPlayerError(error: PlaybackException) {
                if (!current()) return
                emit(
                    DiagnosticVideoObservation(
                        DiagnosticVideoState.Failed,
                        errorCode = error.errorCode,
                    ),
                )
            }
        },
    )
}
