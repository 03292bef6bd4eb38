/*
 * Makes RTSP items honour their MediaItem clipping. Each item is first built by the wrapped RTSP
 * factory, then wrapped in a ClippingMediaSource unless its clip covers the whole source.
 * Supported types, the DRM provider and the load error policy pass straight through to the wrapped
 * factory.
 */
package com.fenberix.app

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.source.ClippingMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * RTSP source factory that applies MediaItem clipping by wrapping the RTSP source in a
 * ClippingMediaSource. Items without clipping keep the plain RTSP source.
 */
internal class ClippingRtspSourceFactory(
    private val rtsp: RtspMediaSource.Factory,
) : MediaSource.Factory {
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val source = rtsp.createMediaSource(mediaItem)
        val clip = mediaItem.clippingConfiguration
        // The default clip (start 0, end of source) needs no wrapper, so the plain RTSP source
        // comes back unchanged.
        if (clip.startPositionMs == 0L && clip.endPositionMs == C.TIME_END_OF_SOURCE) {
            return source
        }
        // Clipping is given in milliseconds, but ClippingMediaSource takes microseconds. A clip
        // from 5000 to 65000 ms becomes 5_000_000 to 65_000_000 µs. The end-of-source marker is
        // passed through unscaled so it keeps its meaning.
        return ClippingMediaSource(
            source,
            clip.startPositionMs * 1_000L,
            if (clip.endPositionMs == C.TIME_END_OF_SOURCE) C.TIME_END_OF_SOURCE else clip.endPositionMs * 1_000L,
        )
    }

    override fun getSupportedTypes(): IntArray = rtsp.supportedTypes

    /**
     * These setters return this wrapper, not the RTSP factory, so chained calls stay on it.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory =
        apply { rtsp.setDrmSessionManagerProvider(drmSessionManagerProvider) }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory =
        apply { rtsp.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy) }
}
