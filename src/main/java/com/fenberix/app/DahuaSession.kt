package com.fenberix.app

import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A session with a Dahua device's CGI interface: GET requests on the camera's Dahua endpoint with
 * its digest credentials, answered as text. Each call is bounded by timeoutSeconds; close()
 * cancels what is running.
 */
class DahuaSession(camera: IpCamera, timeoutSeconds: Long = 10L) : Closeable {
    private val endpoint = requireNotNull(camera.dahua).endpoint.toHttpUrl()
    private val client = OkHttpClient.Builder()
        .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .authenticator(DigestAuthenticator(Credentials(camera.username, camera.password), Charsets.ISO_8859_1))
        .build()

    @Volatile
    private var closed = false

    /** The body of path on the device, with the parameters in the given order; at most 1 MiB. */
    fun text(path: String, parameters: Map<String, String>): String {
        if (closed) throw IOException("Cancelled")
        val url = endpoint.newBuilder().encodedPath(path)
            .apply { parameters.forEach { (key, value) -> addQueryParameter(key, value) } }
            .build()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.code in listOf(401, 403)) throw ProviderAccessException(response.code)
            if (!response.isSuccessful) throw IOException("Dahua request failed (${response.code})")
            val source = response.body?.source() ?: throw IOException("Empty Dahua response")
            // request() is true only once more than MAX_BYTES are buffered.
            if (source.request(MAX_BYTES + 1L)) throw IOException("Dahua response too large")
            return source.readUtf8()
        }
    }

    override fun close() {
        closed = true
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
    }

    private companion object {
        const val MAX_BYTES = 1024 * 1024
    }
}
