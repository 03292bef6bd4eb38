/*
 * Builds the player's live media source. In demo mode it plays a plain HTTP URL through OkHttp;
 * otherwise each load creates a fresh FrigateMseDataSource that opens the stream through
 * api.openMseStream. reportFrigateMseFailure passes the exact Throwable to callbacks that accept
 * one.
 */
package com.fenberix.app

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Plain lambdas can only be invoked, so they lose the error detail.
 */
internal fun reportFrigateMseFailure(callback: () -> Unit, error: Throwable) {
    if (callback is FrigateMseFailureCallback) {
        callback.failed(error)
    } else {
        callback()
    }
}

@OptIn(UnstableApi::class)
internal fun frigateLiveMediaSource(
    api: FrigateNativeApi,
    token: String,
    stream: String,
    audioOnly: Boolean = false,
    compatibleVideo: Boolean = false
): ProgressiveMediaSource {
    if (DemoMode.active) {
        val factory = ProgressiveMediaSource.Factory(
            OkHttpDataSource.Factory(demoMediaClient(DemoMode.baseUrl))
                .setDefaultRequestProperties(mapOf("Authorization" to "Bearer demo-local"))
        )
        return factory.createMediaSource(MediaItem.fromUri(DemoMode.liveUrl(stream)))
    }
    val factory = ProgressiveMediaSource.Factory(
        {
            // A new instance per factory call gives each load its own queue and socket.
            FrigateMseDataSource { onData, onError ->
                api.openMseStream(token, stream, onData, onError, audioOnly, compatibleVideo)
            }
        }
    ).setLoadErrorHandlingPolicy(NoRetryLoadErrorHandlingPolicy())

    return factory.createMediaSource(
        MediaItem.Builder()
            .setUri(LIVE_TRANSPORT_URI)
            .setMimeType(MimeTypes.VIDEO_MP4)
            .build()
    )
}

@OptIn(UnstableApi::class)
private class NoRetryLoadErrorHandlingPolicy : DefaultLoadErrorHandlingPolicy(0) {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        return C.TIME_UNSET
    }
}

// Placeholder URI for the live item; FrigateMseDataSource does not fetch it.
private const val LIVE_TRANSPORT_URI = "fenberix-live://frigate"
