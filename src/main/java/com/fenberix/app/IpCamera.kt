package com.fenberix.app

import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.net.URI

private const val MIN_IP_CAMERA_RETRY_MS = 1_000L
private const val MAX_IP_CAMERA_RETRY_MS = 30_000L

/**
 * Doubles from 1 s, so attempt 4 gives 16,000 ms. Attempts of 5 and above give 32,000 ms, which is
 * capped to 30,000.
 */
internal fun ipCameraRetryDelayMs(attempt: Int): Long =
    (MIN_IP_CAMERA_RETRY_MS shl attempt.coerceIn(0, 5))
        .coerceAtMost(MAX_IP_CAMERA_RETRY_MS)

internal fun ipCameraUrl(value: String): String {
    val clean = value.trim()
    require(clean.isNotEmpty() && clean.length <= 4096)
    require(clean.none { it.code < 0x20 || it.code == 0x7F })
    // A bare host or host:port is read as http.
    val uri = URI(if (clean.contains("://")) clean else "http://$clean")
    require(uri.scheme in setOf("rtsp", "http", "https"))
    require(!uri.host.isNullOrBlank())
    require(uri.rawUserInfo == null && uri.fragment == null)
    // -1 means no port was given. 0 is refused.
    require(uri.port in -1..65535 && uri.port != 0)
    return uri.toASCIIString()
}

internal fun ipCameraVideoMime(contentType: String?): String? =
    when (contentType?.substringBefore(';')?.trim()?.lowercase()) {
        "application/x-mpegurl", "application/vnd.apple.mpegurl" ->
            MimeTypes.APPLICATION_M3U8
        "video/mp4" -> MimeTypes.VIDEO_MP4
        else -> null
    }

internal fun recoverIpLiveWindow(
    player: Player,
    errorCode: Int
): Boolean {
    if (errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
        return false
    }
    // Returns to the live edge and prepares again.
    player.seekToDefaultPosition()
    player.prepare()
    return true
}
