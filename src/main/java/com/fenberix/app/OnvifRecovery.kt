/*
 * Sorts ONVIF and stream failures into fixed outcomes by checking the error and every cause
 * beneath it. onvifFailureMessage picks a string resource and onvifRetryableFailure decides
 * whether another attempt could help. Both use the same cause list, so a reason buried deep in a
 * chain still counts. onvifPlaybackFailure rewrites player errors into the same exception types,
 * so stream and control failures are judged by the same rules. Two small helpers point a saved
 * camera at a chosen stream and compare two cameras' access details.
 */
package com.fenberix.app

import androidx.annotation.OptIn
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

/**
 * A selection without an id returns the same camera object; otherwise a copy is made with
 * selection.id in the last constructor position and every other field kept.
 */
internal fun onvifControlCamera(camera: OnvifSavedCamera, selection: StreamSelection): OnvifSavedCamera {
    if (selection.id == null) return camera
    return OnvifSavedCamera(camera.id, camera.name, camera.endpoint, camera.credentials, selection.id)
}

/**
 * Two nulls give false. The name is not compared, so a renamed camera with the same id, endpoint,
 * profile token, username and password still counts as the same access.
 */
internal fun sameOnvifAccess(first: OnvifSavedCamera?, second: OnvifSavedCamera?): Boolean {
    return first != null && second != null &&
            first.id == second.id && first.endpoint == second.endpoint &&
            first.profileToken == second.profileToken &&
            first.credentials.username == second.credentials.username &&
            first.credentials.password == second.credentials.password
}

/**
 * The list runs from the outermost error inward. The identity set stops at a cycle, so a chain A →
 * B → A yields [A, B], and the cap of 16 bounds very long chains.
 */
private fun onvifFailureCauses(error: Throwable): List<Throwable> {
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    val causes = ArrayList<Throwable>()
    var current: Throwable? = error
    while (current != null && causes.size < 16 && seen.add(current)) {
        causes += current
        current = current.cause
    }
    return causes
}

internal fun onvifFailureMessage(error: Throwable): Int {
    val causes = onvifFailureCauses(error)
    // TLS and cancelled kinds are checked first, so they win over any HTTP or SOAP cause further
    // down.
    if (connectionFailureKind(error) in setOf(ConnectionFailureKind.TLS, ConnectionFailureKind.CANCELLED)) {
        return connectionFailureMessage(error)
    }
    // Permission is checked before authentication, so a chain holding both a 401 and a 403 reports
    // permission denied.
    if (causes.any { (it is OnvifHttpException && it.statusCode == 403) || (it is OnvifSoapException && it.permission) }) {
        return R.string.onvif_permission_denied
    }
    if (causes.any { (it is OnvifHttpException && it.statusCode == 401) || (it is OnvifSoapException && it.authentication) }) {
        return R.string.onvif_session_expired
    }
    if (causes.any { it is OnvifProfileUnavailableException }) return R.string.onvif_profile_unavailable
    if (causes.any { it is OnvifUnsupportedVideoException }) return R.string.onvif_video_unsupported
    if (onvifRetryableFailure(error)) return R.string.onvif_network_failed
    return R.string.onvif_connection_failed
}

internal fun onvifRetryableFailure(error: Throwable): Boolean {
    // Any cause below that marks a permanent or deliberate stop makes the whole chain
    // non-retryable, even when a network error is also present. For example, a ConnectException
    // wrapping an OnvifSoapException gives false.
    if (connectionFailureKind(error) in setOf(ConnectionFailureKind.TLS, ConnectionFailureKind.CANCELLED)) return false
    val causes = onvifFailureCauses(error)
    if (causes.any {
            (it is OnvifHttpException && it.statusCode in setOf(401, 403)) || it is OnvifSoapException ||
                    it is OnvifProfileUnavailableException ||
                    it is OnvifUnsupportedVideoException || it is SSLException ||
                    it is InterruptedException || it is CancellationException ||
                    (it is InterruptedIOException && it !is SocketTimeoutException) ||
                    it is IllegalArgumentException
        }) return false
    // Only network exceptions or HTTP 5xx count as retryable; any error not listed returns false.
    return causes.any {
        it is SocketTimeoutException || it is ConnectException || it is UnknownHostException ||
                it is SocketException || (it is OnvifHttpException && it.statusCode in 500..599)
    }
}

@OptIn(UnstableApi::class)
internal fun onvifPlaybackFailure(error: PlaybackException): Throwable =
    onvifPlaybackFailure(error.errorCode, error)

/**
 * Results are built from exception types the two classifiers above recognise.
 */
@OptIn(UnstableApi::class)
internal fun onvifPlaybackFailure(errorCode: Int, error: Throwable): Throwable {
    if (connectionFailureKind(error) in setOf(
            ConnectionFailureKind.TLS,
            ConnectionFailureKind.CANCELLED,
            ConnectionFailureKind.AUTHENTICATION,
            ConnectionFailureKind.PERMISSION
        )
    ) return error
    // Only a message made of exactly a method and a status matches. "DESCRIBE 401" becomes
    // OnvifHttpException(401), which means session expired; "PLAY 503" becomes 503, which is
    // retryable; "SETUP 404" does not match.
    onvifFailureCauses(error).filterIsInstance<RtspMediaSource.RtspPlaybackException>().forEach { rtsp ->
        val status = Regex("^(OPTIONS|DESCRIBE|SETUP|PLAY|PAUSE|GET_PARAMETER|TEARDOWN) (401|403|5[0-9]{2})$")
            .matchEntire(rtsp.message ?: "")?.groupValues?.get(2)?.toIntOrNull()
        if (status != null) return OnvifHttpException(status)
    }
    // Mapping to ConnectException and SocketTimeoutException makes these player codes retryable
    // network failures.
    if (errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
        return ConnectException("ONVIF stream connection failed")
    }
    if (errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
        return SocketTimeoutException("ONVIF stream timeout")
    }
    if (errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ||
        errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
        errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
        errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
    ) return OnvifUnsupportedVideoException()
    // Any other code keeps the player's original error.
    return error
}
