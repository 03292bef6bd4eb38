/*
 * Normalizes Scrypted settings, builds the HTTP client, turns a reported RTSP URL into an IpCamera
 * and reads byte streams up to a limit. ScryptedConnection's init compares its values against the
 * canonical forms from scryptedEndpoint and scryptedCertificatePin. When a pin is set,
 * scryptedPinnedClient replaces certificate trust and hostname checks with a SHA-256 match on the
 * leaf certificate. ScryptedClient.stream calls scryptedRtspCamera, and ScryptedClient.read calls
 * readBytesBounded.
 */
@file:JvmName("ScryptedClientKt")

package com.fenberix.app

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

internal fun scryptedEndpoint(value: String): String =
    homeAssistantBaseUrl(value).toHttpUrl()
        .let {
            // A bare origin gets the bridge's public path appended, and any other path is kept.
            // The trailing slash is trimmed in both cases.
            if (it.encodedPath == "/") {
                it.newBuilder()
                    .addPathSegments("endpoint/@fenberix/scrypted-bridge/public/")
                    .build()
            } else {
                it
            }
        }
        .toString()
        .trimEnd('/')

internal fun scryptedCertificatePin(value: String): String {
    // "AB:cd:..." becomes "abcd..."; an empty result means no pinning, and otherwise exactly 64
    // hex digits (32 bytes) are required.
    val normalized = value.trim().replace(":", "").lowercase()
    require(normalized.isEmpty() || normalized.matches(Regex("[0-9a-f]{64}")))
    return normalized
}

internal fun scryptedPinnedClient(endpoint: String, pin: String): OkHttpClient {
    val target = "$endpoint/".toHttpUrl()
    val builder = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
    if (pin.isNotEmpty()) {
        // Pinning is only possible over HTTPS.
        require(target.isHttps)
        // Trust only the leaf certificate whose SHA-256 digest equals the pin
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
                throw CertificateException()

            // Only the first certificate is examined. Its validity period must cover the current
            // time and its DER encoding must hash to the pin; the rest of the chain is ignored.
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                val certificate = chain.firstOrNull() ?: throw CertificateException()
                certificate.checkValidity()
                if (!certificate.matchesPin(pin)) throw CertificateException("Certificate mismatch")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(trustManager), null)
        builder.sslSocketFactory(context.socketFactory, trustManager)
        // The session is accepted when the peer's leaf certificate matches the pin, whatever the
        // hostname.
        builder.hostnameVerifier { _, session ->
            val certificate = session.peerCertificates.firstOrNull() as? X509Certificate
            certificate?.matchesPin(pin) == true
        }
    }
    return builder.build()
}

private fun X509Certificate.matchesPin(pin: String): Boolean {
    val actual = MessageDigest.getInstance("SHA-256").digest(encoded)
    // Hex pairs become 32 bytes, e.g. "ab01..." gives 0xab, 0x01, and so on.
    val expected = pin.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    return MessageDigest.isEqual(actual, expected)
}

internal fun scryptedRtspCamera(
    connection: ScryptedConnection,
    camera: ScryptedCamera,
    value: String,
): IpCamera {
    require(value.length in 1..4096 && value.none(Char::isISOControl))
    val source = URI(value)
    val http = connection.endpoint.toHttpUrl()
    val host = source.host
    require(source.scheme == "rtsp" && source.fragment == null && host != null)
    // Loopback addresses reported by the server refer to the Scrypted host itself
    val effectiveHost = if (host in setOf("localhost", "127.0.0.1", "[::1]", "::1")) http.host else host
    // URI keeps IPv6 brackets but HttpUrl.host does not, so they are stripped before the
    // case-insensitive comparison. For example, "[::1]" is first replaced by the endpoint host.
    require(effectiveHost.removeSurrounding("[", "]").equals(http.host, ignoreCase = true))
    val credentials = source.userInfo.orEmpty()
    // The URL is rebuilt from the host and port only (a port of -1 means none), so user info stays
    // out of it. The raw path and query are appended unchanged, and fragments were already
    // rejected.
    val url = URI(
        "rtsp",
        null,
        effectiveHost,
        source.port,
        null,
        null,
        null,
    ).toASCIIString() + (source.rawPath ?: "") + source.rawQuery?.let { "?$it" }.orEmpty()
    return IpCamera(
        id = camera.id,
        name = camera.name,
        url = ipCameraUrl(url),
        username = credentials.substringBefore(':'),
        password = credentials.substringAfter(':', ""),
    )
}

/**
 * Reads in 8192-byte chunks and fails as soon as the total would exceed maximum. With maximum
 * 16384 and a 20000-byte stream, the third chunk brings the total to 20000 and fails.
 */
internal fun InputStream.readBytesBounded(maximum: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val chunk = ByteArray(8192)
    while (true) {
        val read = read(chunk)
        if (read < 0) break
        require(output.size() + read <= maximum)
        output.write(chunk, 0, read)
    }
    return output.toByteArray()
}
