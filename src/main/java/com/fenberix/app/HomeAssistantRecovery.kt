/*
 * Classifies Home Assistant failures by walking each throwable's cause chain. It picks a
 * user-facing string resource, decides whether a retry is worthwhile, and turns Media3 playback
 * error codes into exceptions the other two functions recognise. Each classifier first returns
 * early when connectionFailureKind falls in CONFIGURATION_FAILURES. It then reads any HTTP status
 * carried by auth, HTTP or Media3 response-code exceptions anywhere in the chain.
 */
package com.fenberix.app

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.IdentityHashMap
import javax.net.ssl.SSLException
import java.util.concurrent.CancellationException

/**
 * Two nulls count as the same access, and one null never matches. Otherwise only baseUrl, token
 * and localRoute are compared.
 */
internal fun sameHomeAssistantAccess(first: HomeAssistantConnection?, second: HomeAssistantConnection?): Boolean =
    if (first == null || second == null) first == null && second == null
    else first.baseUrl == second.baseUrl &&
        first.token == second.token &&
        first.localRoute == second.localRoute

// Walks the cause chain, stopping at a cycle or after 16 entries.
private fun Throwable.causes(): List<Throwable> {
    // An identity set keeps cycle detection independent of any overridden equals on exception
    // classes.
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    val out = mutableListOf<Throwable>()
    var cursor: Throwable? = this
    while (cursor != null && out.size < 16 && seen.add(cursor)) {
        out += cursor
        cursor = cursor.cause
    }
    return out
}

/**
 * Gives null for every other throwable, so status checks simply skip it.
 */
private val Throwable.httpStatus: Int?
    get() = when (this) {
        is HomeAssistantAuthException -> statusCode
        is HomeAssistantHttpException -> statusCode
        is HttpDataSource.InvalidResponseCodeException -> responseCode
        else -> null
    }

/**
 * Check order sets precedence. A 403 anywhere wins over a 401. A 500 wrapping a
 * SocketTimeoutException gives ha_network_failed.
 */
internal fun homeAssistantFailureMessage(error: Throwable): Int {
    val causes = error.causes()
    if (connectionFailureKind(error) in CONFIGURATION_FAILURES) return connectionFailureMessage(error)
    if (causes.any { it.httpStatus == 403 }) return R.string.ha_permission_denied
    if (causes.any { it.httpStatus == 401 }) return R.string.ha_session_expired
    if (causes.any { it is HomeAssistantOperationUnavailableException }) return R.string.ha_stream_unavailable
    if (homeAssistantRetryableFailure(error)) return R.string.ha_network_failed
    return R.string.ha_connection_failed
}

internal fun homeAssistantRetryableFailure(error: Throwable): Boolean {
    val causes = error.causes()
    if (connectionFailureKind(error) in CONFIGURATION_FAILURES || causes.isEmpty()) return false
    // Any blocking cause vetoes a retry even if a retryable cause is also present.
    // SocketTimeoutException is exempt because it subclasses InterruptedIOException.
    if (causes.any { it.httpStatus in NON_RETRYABLE_HTTP || it is HomeAssistantAuthException || it is HomeAssistantOperationUnavailableException ||
            it is SSLException || it is InterruptedException || it is CancellationException || it is IllegalArgumentException ||
            (it is InterruptedIOException && it !is SocketTimeoutException) }) return false
    // For example, a 503 or a ConnectException anywhere in the chain gives true, while a lone 404
    // gives false.
    return causes.any {
        it is SocketTimeoutException || it is ConnectException || it is UnknownHostException || it is SocketException ||
            it.httpStatus?.let { status -> status in 500..599 } == true
    }
}

internal fun homeAssistantPlaybackFailure(error: PlaybackException): Throwable = homeAssistantPlaybackFailure(error.errorCode, error)

/**
 * Timeout and connection codes become SocketTimeoutException or ConnectException, which
 * homeAssistantRetryableFailure treats as retryable. Decoding and parsing codes become
 * HomeAssistantOperationUnavailableException, shown as ha_stream_unavailable and never retried.
 * These replacements do not keep the original error as a cause.
 */
internal fun homeAssistantPlaybackFailure(errorCode: Int, error: Throwable): Throwable {
    val kind = connectionFailureKind(error)
    if (kind in CONFIGURATION_FAILURES) return error
    val causes = error.causes()
    // Cancellation, interruption and TLS failures are passed through unchanged.
    if (causes.any {
            it is InterruptedIOException && it !is SocketTimeoutException ||
                it is InterruptedException || it is CancellationException || it is SSLException
        }) return error
    // Keep errors that already carry an HTTP status.
    if (causes.any { it.httpStatus != null }) return error
    return when (errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> SocketTimeoutException("Home Assistant video timeout")
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> ConnectException("Home Assistant video connection failed")
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> HomeAssistantOperationUnavailableException()
        else -> error
    }
}

/**
 * Shared by all three classifiers as their first early exit.
 */
private val CONFIGURATION_FAILURES = setOf(ConnectionFailureKind.TLS, ConnectionFailureKind.CANCELLED)
/**
 * These statuses block a retry whichever exception type carries them.
 */
private val NON_RETRYABLE_HTTP = setOf(401, 403)
