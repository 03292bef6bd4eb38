/*
 * Sorts a failure into a ConnectionFailureKind by walking its cause chain and matching exception
 * types and HTTP status codes. The rules are tried in a fixed order, and the first one that
 * matches anywhere in the chain decides the kind. The kind then drives the user-facing string
 * resources: whether to offer reconnect, settings or retry, and which message to show. Recording
 * playback errors are classified the same way, with an extra check for missing recordings.
 */
package com.fenberix.app

import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import java.io.EOFException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

// Walks the cause chain, stopping at a repeated throwable or after 32 entries.
fun connectionFailureCauses(error: Throwable): List<Throwable> {
    val causes = mutableListOf<Throwable>()
    // Membership is by reference identity, so a throwable that overrides equals cannot end the
    // walk early by matching a different cause.
    val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var cursor: Throwable? = error
    // The original error is always the first entry, so the result is never empty.
    while (cursor != null && causes.size < 32 && visited.add(cursor)) {
        causes += cursor
        cursor = cursor.cause
    }
    return causes
}

/**
 * Tries each cast in turn and returns the first non-null status, so a throwable of another type
 * yields null.
 */
private fun Throwable.connectionStatus(): Int? =
    (this as? FrigateHttpException)?.status
        ?: (this as? ProviderAccessException)?.status
        ?: (this as? ShinobiAccessException)?.status
        ?: (this as? HomeAssistantAuthException)?.statusCode
        ?: (this as? HomeAssistantHttpException)?.statusCode
        ?: (this as? OnvifHttpException)?.statusCode
        ?: (this as? IpCameraHttpException)?.statusCode
        ?: (this as? BridgeHttpException)?.statusCode
        ?: (this as? ScryptedHttpException)?.statusCode
        ?: (this as? HttpDataSource.InvalidResponseCodeException)?.responseCode

fun connectionFailureKind(error: Throwable): ConnectionFailureKind {
    val causes = connectionFailureCauses(error)
    return when {
        // Rule order is the precedence: cancellation anywhere in the chain beats every other kind.
        // SocketTimeoutException extends InterruptedIOException, so it is excluded here and falls
        // through to NETWORK.
        causes.any { it is CancellationException || it is InterruptedException || it is InterruptedIOException && it !is SocketTimeoutException } ->
            ConnectionFailureKind.CANCELLED
        causes.any { it is SSLException || it is CertificateException } ->
            ConnectionFailureKind.TLS
        // Because TLS is checked earlier, a 403 wrapped around an SSLException is reported as TLS,
        // not PERMISSION.
        causes.any { it.connectionStatus() == 403 || it is OnvifSoapException && it.permission } ->
            ConnectionFailureKind.PERMISSION
        // This runs before AUTHENTICATION, so an expired 401 becomes SESSION_EXPIRED, while a
        // plain 401 reaches the next rule.
        causes.any { it is FrigateHttpException && it.status == 401 && it.expired || it is ReolinkAccessException && it.status == 401 && it.expired } ->
            ConnectionFailureKind.SESSION_EXPIRED
        causes.any {
            // A ProviderAccessException with no status at all still counts as an authentication
            // failure.
            it.connectionStatus() == 401 || it is ProviderAccessException && it.status == null ||
                it is OnvifSoapException && it.authentication
        } -> ConnectionFailureKind.AUTHENTICATION
        causes.any { it is ShinobiRequestRejectedException } ->
            ConnectionFailureKind.REQUEST_REJECTED
        causes.any { it is OnvifProfileUnavailableException } ->
            ConnectionFailureKind.PROFILE
        causes.any {
            it is IpCameraUnsupportedException || it is OnvifUnsupportedVideoException ||
                it is HomeAssistantOperationUnavailableException || it is DahuaUnsupportedException ||
                it is DahuaVideoFormatException || it is ParserException
        } -> ConnectionFailureKind.UNSUPPORTED
        causes.any {
            it is SocketTimeoutException || it is ConnectException || it is UnknownHostException ||
                it is SocketException || it is EOFException || it.connectionStatus() in 500..599
        } -> ConnectionFailureKind.NETWORK
        else -> ConnectionFailureKind.UNKNOWN
    }
}

/**
 * Each call classifies the error again; connectionNeedsSettings can therefore run the
 * classification twice.
 */
fun connectionCanReconnect(error: Throwable): Boolean = connectionFailureKind(error) in setOf(
    ConnectionFailureKind.AUTHENTICATION,
    ConnectionFailureKind.SESSION_EXPIRED,
    ConnectionFailureKind.PERMISSION,
    ConnectionFailureKind.TLS,
    ConnectionFailureKind.REQUEST_REJECTED
)

fun connectionNeedsSettings(error: Throwable): Boolean =
    connectionCanReconnect(error) || connectionFailureKind(error) in setOf(
        ConnectionFailureKind.PROFILE,
        ConnectionFailureKind.UNSUPPORTED
    )

/**
 * Reconnect is checked first because every reconnect kind also satisfies connectionNeedsSettings.
 */
fun connectionRecoveryAction(error: Throwable): Int = when {
    connectionCanReconnect(error) -> R.string.connection_reconnect
    connectionNeedsSettings(error) -> R.string.connection_settings
    else -> R.string.connection_retry
}

fun connectionFailureMessage(
    error: Throwable,
    fallback: Int = R.string.connection_failed
): Int = when (connectionFailureKind(error)) {
    ConnectionFailureKind.AUTHENTICATION -> R.string.connection_access_invalid
    ConnectionFailureKind.SESSION_EXPIRED -> R.string.connection_session_expired
    ConnectionFailureKind.PERMISSION -> R.string.connection_permission_denied
    ConnectionFailureKind.TLS -> R.string.connection_certificate_failed
    ConnectionFailureKind.NETWORK -> R.string.connection_network_failed
    ConnectionFailureKind.UNSUPPORTED -> R.string.connection_unsupported
    ConnectionFailureKind.PROFILE -> R.string.onvif_profile_unavailable
    ConnectionFailureKind.REQUEST_REJECTED -> R.string.shinobi_request_refused
    ConnectionFailureKind.CANCELLED -> R.string.connection_cancelled
    // Only UNKNOWN uses the caller's fallback resource.
    ConnectionFailureKind.UNKNOWN -> fallback
}

fun recordingFailureMessage(error: Throwable): Int {
    val playbackError = error as? PlaybackException
    // An error that is not a PlaybackException is passed with error code 0.
    val resolved = ipCameraPlaybackFailure(playbackError?.errorCode ?: 0, error)
    if (connectionFailureKind(resolved) != ConnectionFailureKind.UNKNOWN) {
        // A recognised kind uses the normal message, with the preview-unavailable string as
        // fallback.
        return connectionFailureMessage(resolved, R.string.frigate_media_preview_unavailable)
    }
    // Both chains are scanned, so a 404 or 410 in the original error still maps to no recording
    // even if the resolved throwable differs.
    val causes = connectionFailureCauses(resolved) + connectionFailureCauses(error)
    return when {
        causes.any {
            it.connectionStatus() in setOf(404, 410) ||
                it is FrigateRecordingUnavailableException || it is MediaSourceMissingException
        } -> R.string.provider_no_recording

        else -> R.string.frigate_media_preview_unavailable
    }
}
