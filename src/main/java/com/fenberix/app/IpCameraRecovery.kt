/*
 * Turns IP camera stream failures into retry decisions, user messages and normalized exceptions,
 * and builds the camera's HTTP client. ipCameraPlaybackFailure reduces a failure to a status
 * exception, a network exception, IpCameraUnsupportedException or the error itself;
 * ipCameraRetryableFailure and ipCameraFailureMessage both use it with the walked cause chain, and
 * the message falls back to the retry decision.
 */
package com.fenberix.app

import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * Compares only what decides how the camera is reached; name and mediaType are ignored, and a null
 * on either side counts as different.
 */
internal fun sameIpCameraAccess(first: IpCamera?, second: IpCamera?): Boolean =
    first != null &&
        second != null &&
        first.id == second.id &&
        first.url == second.url &&
        first.username == second.username &&
        first.password == second.password &&
        first.reolink == second.reolink &&
        first.dahua == second.dahua

/**
 * Walks the cause chain outermost first, stopping at 32 entries or at a throwable already seen by
 * identity, so a cyclic chain ends.
 */
private fun Throwable.ipCameraFailureCauses():
    List<Throwable> {
    val seen = Collections.newSetFromMap(
        IdentityHashMap<Throwable, Boolean>()
    )
    val causes = mutableListOf<Throwable>()
    var current: Throwable? = this
    while (current != null &&
        causes.size < 32 &&
        seen.add(current)
    ) {
        causes += current
        current = current.cause
    }
    return causes
}

/**
 * Failures a retry cannot fix. SocketTimeoutException extends InterruptedIOException, so it is
 * excluded to keep timeouts retryable.
 */
private fun List<Throwable>.terminalFailure(): Boolean =
    any { cause ->
        cause is SSLException ||
            cause is CancellationException ||
            cause is InterruptedException ||
            (
                cause is InterruptedIOException &&
                    cause !is SocketTimeoutException
            ) ||
            (
                cause is IOException &&
                    (
                        cause.message.equals("Canceled", true) ||
                            cause.message.equals("Cancelled", true)
                    )
            ) ||
            cause is IpCameraUnsupportedException ||
            cause is IllegalArgumentException ||
            cause is ProtocolException ||
            cause is ParserException
    }

/**
 * Checks run from most to least decisive: TLS or cancellation, terminal causes, unsupported media,
 * then HTTP statuses, where any non-5xx status wins; a lone 503 retries, but 503 with a 404 in the
 * chain does not. Without statuses, only network exceptions retry.
 */
internal fun ipCameraRetryableFailure(error: Throwable): Boolean {
    if (connectionFailureKind(error) in setOf(
            ConnectionFailureKind.TLS,
            ConnectionFailureKind.CANCELLED
        )
    ) {
        return false
    }
    val causes = error.ipCameraFailureCauses()
    if (causes.terminalFailure()) return false
    // Adds the normalized failure, so a bare timeout PlaybackException becomes a
    // SocketTimeoutException that retries.
    val unsupported = ipCameraPlaybackFailure(
        (error as? PlaybackException)?.errorCode ?: 0,
        error
    )
    if (unsupported is IpCameraUnsupportedException) return false
    val statuses = (causes + unsupported)
        .filterIsInstance<IpCameraHttpException>()
    if (statuses.any { it.statusCode !in 500..599 }) return false
    if (statuses.isNotEmpty()) return true
    return (causes + unsupported).any { cause ->
        cause is SocketTimeoutException ||
            cause is ConnectException ||
            cause is UnknownHostException ||
            cause is SocketException ||
            cause is EOFException
    }
}

/**
 * Order matters: TLS and cancellation first, then 403 before 401 when both appear, then
 * unsupported media, and last the same retry decision the player uses.
 */
internal fun ipCameraFailureMessage(error: Throwable): Int {
    val causes = error.ipCameraFailureCauses() +
        ipCameraPlaybackFailure(
            (error as? PlaybackException)?.errorCode ?: 0,
            error
        )
    if (connectionFailureKind(error) in setOf(
            ConnectionFailureKind.TLS,
            ConnectionFailureKind.CANCELLED
        )
    ) {
        return connectionFailureMessage(error)
    }
    if (causes.any {
            it is IpCameraHttpException && it.statusCode == 403
        }
    ) {
        return R.string.ip_permission_denied
    }
    if (causes.any {
            it is IpCameraHttpException && it.statusCode == 401
        }
    ) {
        return R.string.ip_session_expired
    }
    if (causes.any { cause ->
            cause is IpCameraUnsupportedException ||
                cause is ParserException
        }
    ) {
        return R.string.ip_video_unsupported
    }
    return if (ipCameraRetryableFailure(error)) {
        R.string.ip_network_failed
    } else {
        R.string.ip_connection_failed
    }
}

internal fun PlaybackException.ipCameraPlaybackFailure():
    Throwable =
    ipCameraPlaybackFailure(errorCode, this)

/**
 * Returns the error itself for TLS, cancellation or terminal causes; otherwise the first
 * IpCameraHttpException, then media3's response code, then an RTSP message such as "DESCRIBE 401",
 * and only then a mapping of errorCode. Non-playback errors pass 0, which falls to the else
 * branch.
 */
internal fun ipCameraPlaybackFailure(
    errorCode: Int,
    error: Throwable
): Throwable {
    if (connectionFailureKind(error) in setOf(
            ConnectionFailureKind.TLS,
            ConnectionFailureKind.CANCELLED
        )
    ) {
        return error
    }
    val causes = error.ipCameraFailureCauses()
    if (causes.terminalFailure()) {
        return error
    }
    causes.filterIsInstance<IpCameraHttpException>()
        .firstOrNull()?.let { return it }
    causes.filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
        .firstOrNull()?.let {
            return IpCameraHttpException(it.responseCode)
        }
    // RTSP failures carry "<METHOD> <status>" as their message.
    causes.filterIsInstance<RtspMediaSource.RtspPlaybackException>()
        .forEach { failure ->
            Regex(
                "^(OPTIONS|DESCRIBE|SETUP|PLAY|PAUSE|" +
                    "GET_PARAMETER|SET_PARAMETER|TEARDOWN) " +
                    "([1-5][0-9]{2})$"
            ).matchEntire(
                failure.message ?: ""
            )?.groupValues?.get(2)?.toIntOrNull()?.let {
                // Returns from ipCameraPlaybackFailure on the first matching RTSP failure.
                return IpCameraHttpException(it)
            }
        }
    // Connection codes become exceptions that count as retryable; parsing and decoding codes
    // become unsupported and stop retries.
    return when (errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
            ConnectException("IP camera stream connection failed")
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
            SocketTimeoutException("IP camera stream timeout")
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
            IpCameraUnsupportedException()
        else -> error
    }
}

/**
 * Scheme, host and port must all match; a null origin, as for an rtsp URL that HttpUrl cannot
 * parse, matches nothing.
 */
private fun ipCameraSameOrigin(
    url: HttpUrl,
    origin: HttpUrl?
): Boolean = origin != null &&
    url.scheme == origin.scheme &&
    url.host == origin.host &&
    url.port == origin.port

/**
 * Redirects and automatic retries are off so every request stays on the camera's origin and retry
 * policy stays with the caller.
 */
internal fun ipCameraHttpClient(camera: IpCamera): OkHttpClient {
    val origin = camera.url.toHttpUrlOrNull()
    val username = camera.username
    val password = camera.password
    // Credentials are encoded as ISO-8859-1 for the Digest hash.
    val digest = DigestAuthenticator(
        Credentials(username, password),
        Charsets.ISO_8859_1
    )
    // A call timeout of zero sets no overall limit, so long streams are not cut off; connect and
    // per-read limits still apply.
    return OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .addInterceptor { chain ->
            val request = chain.request()
            // Requests off the camera's origin fail before being sent.
            if (!ipCameraSameOrigin(request.url, origin)) {
                throw IOException("IP camera origin refused")
            }
            // Basic credentials go out up front; application interceptors run before OkHttp's
            // follow-up handling, so the Digest header added by the authenticator is not stripped
            // here.
            val authenticated = request.newBuilder()
                .removeHeader("Authorization")
                .removeHeader("Proxy-Authorization")
            if (username.isNotEmpty()) {
                authenticated.header(
                    "Authorization",
                    okhttp3.Credentials.basic(username, password)
                )
            }
            chain.proceed(authenticated.build())
        }
        .authenticator { route, response ->
            val request = response.request
            // Answers only a call's first 401, only on the camera's origin, only for bodies that
            // can be replayed, and only when a Digest challenge is offered; returning null hands
            // the 401 back to the caller.
            if (
                username.isEmpty() ||
                response.code != HttpURLConnection.HTTP_UNAUTHORIZED ||
                response.priorResponse != null ||
                !ipCameraSameOrigin(request.url, origin) ||
                request.body?.isOneShot() == true ||
                request.body?.isDuplex() == true ||
                response.challenges().none {
                    it.scheme.equals("Digest", true)
                }
            ) {
                null
            } else {
                digest.authenticate(route, response)
            }
        }
        .build()
}
