/*
 * Builds the preview URL for a camera's recording interval and an OkHttp client limited to that
 * recording. The client takes the directory of that URL and rejects any request outside it or not
 * GET or HEAD. It then sets the bearer token, runs an optional session interceptor, and ends with
 * the route interceptor and a mapping of failed responses to exceptions.
 * sameFrigateRecordingAccess compares a saved server with the current one.
 */
package com.fenberix.app

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

internal fun frigateRecordingPreviewUrl(
    server: FrigateServer,
    camera: String,
    range: FrigateVideoInterval
): String {
    // Only 1 to 128 letters, digits, underscores or hyphens are accepted, so the name goes into
    // the path unescaped; anything else throws IllegalArgumentException.
    require(camera.matches(Regex("[a-zA-Z0-9_-]{1,128}")))
    val path = if (DemoMode.active) {
        "/api/${camera}/start/${range.start}/end/${range.end}/clip.mp4"
    } else {
        recordingVodPath(camera, range.start, range.end)
    }
    return server.baseUrl.trimEnd('/') + path
}

/**
 * All connection fields must match. The token may differ only when the saved server has a password
 * and the new token is non-blank, at most 32 KiB, free of CR and LF, and not expired.
 */
internal fun sameFrigateRecordingAccess(saved: FrigateServer, current: FrigateServer?) =
    current !== null &&
        current.id == saved.id &&
        current.baseUrl == saved.baseUrl &&
        current.username == saved.username &&
        current.password == saved.password &&
        current.legacy == saved.legacy &&
        current.localRoute == saved.localRoute &&
        (
            current.token == saved.token ||
                (
                    saved.password.isNotEmpty() &&
                        current.token.isNotBlank() &&
                        current.token.length <= 32 * 1024 &&
                        '\n' !in current.token &&
                        '\r' !in current.token &&
                        !frigateSessionExpired(current.token)
                    )
            )

internal fun frigateRecordingPreviewClient(
    server: FrigateServer,
    camera: String,
    range: FrigateVideoInterval,
    session: Interceptor? = null,
    route: Interceptor? = null,
    allowed: () -> Boolean = { true }
): OkHttpClient {
    // Requests are confined to the directory of the selected recording's path.
    val directory = frigateRecordingPreviewUrl(server, camera, range).toHttpUrl().encodedPath
        .substringBeforeLast('/') + "/"
    // With redirects and connection retries off, a response cannot lead the client to another URL.
    return OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(Interceptor { chain ->
            if (!allowed()) throw IOException("Recording access changed")
            val original = chain.request()
            // A null result means the URL is not a known source of this server; the second element
            // is the URL actually requested.
            val media = canonicalFrigateMediaSource(
                listOf(server),
                original.url.toString()
            ) ?: throw IOException("Unknown recording source")
            val url = media.second
            // Only GET and HEAD inside the recording's directory pass.
            if (original.method !in setOf("GET", "HEAD") || !url.encodedPath.startsWith(directory)) {
                throw IOException("Outside selected recording period")
            }
            // Any Authorization header already on the request is replaced with the server's token.
            chain.proceed(
                original.newBuilder()
                    .url(url)
                    .header("Authorization", "Bearer ${server.token}")
                    .build()
            )
        })
        .apply {
            // Application interceptors run in the order added, so the session interceptor sees the
            // rewritten request.
            session?.let(::addInterceptor)
            // Checks allowed again, then uses the route interceptor if given. Any unsuccessful
            // response other than 401 is closed and thrown; a 401 is returned to the earlier
            // interceptors.
            addInterceptor(Interceptor { chain ->
                if (!allowed()) throw IOException("Recording access changed")
                (route?.intercept(chain) ?: chain.proceed(chain.request())).also { response ->
                    if (!response.isSuccessful && response.code != 401) {
                        response.use {
                            // Codes 404 and 410, or a 400 whose JSON body (peeked up to 4 KiB) has
                            // success false and one of these messages, mean no recording; a body
                            // that cannot be parsed counts as false.
                            val noRecording = it.code in setOf(404, 410) ||
                                it.code == 400 && runCatching {
                                    val body = JSONObject(it.peekBody(4.toLong() * 1024).string())
                                    body.opt("success") == false &&
                                        body.optString("message") in setOf(
                                            "No recordings found for the specified time range",
                                            "No recordings found for time range"
                                        )
                                }.getOrDefault(false)
                            if (noRecording) throw FrigateRecordingUnavailableException()
                            throw frigateHttpFailure(it.code, server.token)
                        }
                    }
                }
            })
        }
        .build()
}
