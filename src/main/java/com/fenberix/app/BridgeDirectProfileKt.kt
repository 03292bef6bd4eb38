/*
 * Validates bridge origins and pinned certificates, and builds an OkHttp client bound to both.
 * bridgeDirectOrigin accepts only bare, canonical https origins: a local origin needs a private
 * IPv4 host, and an external one needs a public IPv4 host or a public-looking DNS name.
 * bridgeDirectCertificate checks that the base64 text, its hash and its DER parse agree, then
 * returns the DER bytes. bridgeDirectPinnedClient repeats both checks, then pins the TLS trust,
 * the hostname check and every request URL to those bytes and origins.
 */
package com.fenberix.app

import java.net.Proxy
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okio.ByteString.Companion.decodeBase64

fun bridgeDirectOrigin(value: String, local: Boolean): String {
    require(value.length in 1..2048 && value.all { !it.isISOControl() } &&
        '\\' !in value)
    val uri = URI(value)
    require(uri.scheme == "https" && uri.host != null && uri.rawUserInfo == null &&
        uri.rawPath.orEmpty().isEmpty() && uri.rawQuery == null && uri.rawFragment == null)
    require(uri.port == -1 || uri.port in 1..65535)
    val normalized = value.toHttpUrl()
    require(value == normalized.toString().removeSuffix("/") && ':' !in normalized.host)
    val host = normalized.host
    val octets = host.split('.').takeIf {
        it.size == 4 && it.all { octet -> octet.toIntOrNull()?.let { value -> value in 0..255 } == true }
    }
    val canonicalIp = octets?.map { it.toInt() }?.joinToString(".")
    require(canonicalIp == null || host == canonicalIp)
    val privateIp = octets?.map { it.toInt() }?.let { (a, b) ->
        a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168)
    } ?: false
    if (local) {
        // A local origin must be an IPv4 literal in 10/8, 172.16/12 or 192.168/16, so DNS names
        // never pass.
        require(privateIp)
        return value
    }
    // External origins must not point at private, loopback, link-local, multicast,
    // shared or benchmarking IPv4 ranges.
    require(!privateIp)
    octets?.map { it.toInt() }?.let { (a, b) ->
        require(a !in setOf(0, 127) && a < 224 &&
            !(a == 169 && b == 254) &&
            !(a == 100 && b in 64..127) &&
            !(a == 198 && b in 18..19))
        return value
    }
    // A non-IP external host needs at least two lowercase labels, no trailing dot, and a last
    // label containing a letter, so an all-digit top label fails.
    require(host.length <= 253 && '.' in host && !host.endsWith('.') &&
        host.split('.').all { it.matches(Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")) } &&
        host.split('.').last().any { it.code in 97..122 })
    require(listOf("localhost", "local", "internal", "invalid", "test").none {
        host == it || host.endsWith(".$it")
    })
    return value
}

fun bridgeDirectCertificate(certificate: String, sha256: String): ByteArray {
    require(certificate.length <= 16384 && sha256.matches(Regex("[0-9a-f]{64}")))
    val decoded = requireNotNull(certificate.decodeBase64())
    // Re-encoding the decoded bytes must give back the input exactly, which rejects other padding
    // or alphabet variants.
    require(decoded.size in 128..8192 && decoded.base64() == certificate &&
        decoded.sha256().hex() == sha256)
    val der = decoded.toByteArray()
    val parsed = CertificateFactory.getInstance("X.509")
        .generateCertificate(der.inputStream())
    // The parsed certificate must re-encode to the same bytes, so trailing data or non-canonical
    // DER fails.
    require(MessageDigest.isEqual(parsed.encoded, der))
    return der
}

/** Builds a client that trusts only the profile's pinned certificate and origins. */
fun bridgeDirectPinnedClient(profile: BridgeDirectProfile, base: OkHttpClient? = null): OkHttpClient {
    val certificate = bridgeDirectCertificate(profile.certificate, profile.sha256)
    val allowedOrigins = listOf(profile.localOrigin, profile.externalOrigin)
        .filter { it.isNotEmpty() }.map { it.toHttpUrl() }
    val trustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
            throw CertificateException("Unsupported client")
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String) {
            // Only the leaf is compared, byte for byte with the pinned DER. The rest of the chain
            // is ignored and no CA is consulted, but the leaf's validity dates are still enforced.
            if (chain == null || chain.isEmpty() || !MessageDigest.isEqual(chain[0].encoded, certificate)) {
                throw CertificateException("Bridge pin mismatch")
            }
            chain[0].checkValidity()
        }
        override fun getAcceptedIssuers(): Array<out X509Certificate> = emptyArray()
    }
    val socketContext = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(trustManager), SecureRandom())
    }
    return bridgeHttp(base).newBuilder()
        .sslSocketFactory(socketContext.socketFactory, trustManager)
        .proxy(Proxy.NO_PROXY)
        // Accept only the profile's hosts, and only when the peer presents the pinned certificate.
        .hostnameVerifier { hostname, session ->
            allowedOrigins.any { it.host == hostname } && runCatching {
                // A session whose peer certificates cannot be read counts as a mismatch rather
                // than throwing.
                MessageDigest.isEqual(session.peerCertificates[0].encoded, certificate)
            }.getOrDefault(false)
        }
        .addInterceptor { chain ->
            val url = chain.request().url
            // Ports are compared using HttpUrl's effective port, so an origin with no port matches
            // requests on 443. A failed check throws IllegalArgumentException before the request
            // proceeds.
            require(url.username.isEmpty() && url.password.isEmpty() &&
                url.query == null && url.fragment == null &&
                allowedOrigins.any { url.scheme == "https" && it.host == url.host &&
                    it.port == url.port })
            chain.proceed(chain.request())
        }
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()
}
