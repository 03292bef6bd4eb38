/*
 * Parses and checks a bridge's connectivity JSON, then builds OkHttp clients that reach only the
 * bridge's advertised private-network origins. bridgeConnectivity passes the optional
 * "connectivity" object to BridgeConnectivity.parse. parse validates the origins, the base64
 * certificate and its SHA-256 before it builds an instance, and json() writes the same shape back.
 * bridgePinnedClient pins TLS to that certificate's DER bytes, limits hostnames and request URLs
 * to the parsed origins, and skips any proxy. bridgeLocalProbeClient only shortens the timeouts of
 * an existing client.
 */
package com.fenberix.app

import java.io.ByteArrayInputStream
import java.net.Proxy
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okio.ByteString.Companion.decodeBase64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks only the shape (dotted quad, port of up to five digits); the require calls below enforce
 * the numeric ranges.
 */
private val BridgeLocalOrigin = Regex("https://(?:[0-9]{1,3}\\.){3}[0-9]{1,3}:[0-9]{1,5}")

// Accepts only canonical https origins on private IPv4 ranges (10/8, 172.16/12, 192.168/16) with a non-privileged port.
fun bridgeLocalOrigin(value: String): HttpUrl {
    require(BridgeLocalOrigin.matches(value))
    val url = value.toHttpUrl()
    require(url.port in 1024..65535)
    val octets = url.host.split('.').map(String::toInt)
    require(octets.size == 4 && octets.all { it in 0..255 })
    require(url.host == octets.joinToString("."))
    require(
        octets[0] == 10 ||
            (octets[0] == 172 && octets[1] in 16..31) ||
            (octets[0] == 192 && octets[1] == 168)
    )
    require(value == "https://${url.host}:${url.port}")
    return url
}

fun bridgeConnectivity(root: JSONObject): BridgeConnectivity? =
    if (root.has("connectivity")) BridgeConnectivity.parse(root.getJSONObject("connectivity")) else null

class BridgeConnectivity private constructor(
    val origins: List<String>,
    val certificate: String?,
    val sha256: String?,
    val p2pEnabled: Boolean,
    private val direct: Boolean = false
) {
    /**
     * Always writes version 1 and relayVideo false. The local block appears only when a
     * certificate exists, and the direct form writes an empty STUN list.
     */
    fun json() = JSONObject().put("version", 1).put("relayVideo", false).apply {
        certificate?.let {
            put("local", JSONObject().put("origins", JSONArray(origins)).put("certificate", it).put("sha256", sha256))
        }
        put("p2p", JSONObject().put("enabled", p2pEnabled).put("stun", JSONArray(if (direct) emptyList<String>() else listOf(STUN))))
    }
    /**
     * Keeps origins, certificate and hash out of string and log output.
     */
    override fun toString() = "BridgeConnectivity([redacted])"
    companion object {
        const val STUN = "stun:stun.bridge.example:3478"
        /**
         * Accepts only the direct form: p2p off, relayVideo present and false, one origin, a
         * certificate, and no extra keys in p2p or local. A missing relayVideo, p2p or local makes
         * get or getJSONObject throw.
         */
        fun parseDirect(root: JSONObject) = parse(root).also {
            require(
                it.direct &&
                    !it.p2pEnabled &&
                    root.get("relayVideo") == false &&
                    it.certificate != null &&
                    it.origins.size == 1 &&
                    root.getJSONObject("p2p").keys().asSequence().toSet() == setOf("enabled", "stun") &&
                    root.getJSONObject("local").keys().asSequence().toSet() == setOf("origins", "certificate", "sha256")
            )
        }
        fun parse(root: JSONObject): BridgeConnectivity {
            // get returns the boxed value, so only the integer 1 passes; "1" or 1.0 fail.
            require(root.get("version") == 1)
            val p2pRoot = if (root.has("p2p")) root.getJSONObject("p2p") else null
            // Direct means p2p is disabled with an empty STUN list; a missing p2p object means not
            // direct.
            val direct = p2pRoot?.let { it.get("enabled") == false && it.getJSONArray("stun").length() == 0 } ?: false
            val local = if (root.has("local")) root.getJSONObject("local") else null
            // Allows at most 16 distinct origins; a missing local object gives an empty list.
            val origins = local?.getJSONArray("origins")?.let { array ->
                require(array.length() in 0..16)
                (0 until array.length()).map {
                    array.getString(it).also { origin ->
                        if (direct) bridgeDirectOrigin(origin, true) else bridgeLocalOrigin(origin)
                    }
                }.also { require(it.distinct().size == it.size) }
            } ?: emptyList()
            val certificate = local?.bridgeString("certificate")
            val sha256 = local?.bridgeString("sha256")
            certificate?.let {
                require(it.length <= 16384)
                val bytes = it.decodeBase64()
                requireNotNull(bytes)
                // The base64 must re-encode to the identical string, so non-canonical encodings
                // fail, and it must decode to 128 to 8192 bytes.
                require(bytes.size in 128..8192 && bytes.base64() == it)
                require(sha256?.matches(Regex("[0-9a-f]{64}")) == true)
                // sha256 must be the lowercase hex digest of the decoded bytes.
                require(bytes.sha256().hex() == sha256)
                val factory = CertificateFactory.getInstance("X.509")
                val parsed = factory.generateCertificate(ByteArrayInputStream(bytes.toByteArray()))
                // The certificate's own encoding must equal the input bytes, which rejects
                // trailing data.
                require(MessageDigest.isEqual(parsed.encoded, bytes.toByteArray()))
            }
            val p2p = (if (root.has("p2p")) root.getJSONObject("p2p") else null)?.also {
                require(it.get("enabled") is Boolean)
                val stun = it.getJSONArray("stun")
                // Non-direct configs must list exactly the built-in STUN server.
                if (!direct) require(stun.length() == 1 && stun.getString(0) == STUN)
            }
            return BridgeConnectivity(origins, certificate, sha256, p2p?.getBoolean("enabled") ?: false, direct)
        }
    }
}

/**
 * The derived client shares the media client's setup, with 2.5 s read and whole-call limits for
 * quick local probes.
 */
fun bridgeLocalProbeClient(media: OkHttpClient) = media.newBuilder().readTimeout(2500, TimeUnit.MILLISECONDS).callTimeout(2500, TimeUnit.MILLISECONDS).build()
fun bridgePinnedClient(metadata: BridgeConnectivity): OkHttpClient {
    // Throws if the metadata has no certificate; these DER bytes are the pin.
    val der = requireNotNull(metadata.certificate?.decodeBase64()).toByteArray()
    // Trusts only the pinned bridge certificate.
    val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = throw CertificateException("Unsupported client")
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String) {
            // Compares only the leaf's exact DER bytes, with no chain building; an expired pin
            // still fails checkValidity.
            if (chain.isNullOrEmpty() || !MessageDigest.isEqual(chain[0].encoded, der)) throw CertificateException("Bridge pin mismatch")
            chain[0].checkValidity()
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
    // The fresh context uses only the trust manager above, not platform CA trust.
    val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), SecureRandom()) }
    return bridgeHttp(null).newBuilder()
        .sslSocketFactory(ssl.socketFactory, trust)
        .hostnameVerifier { host, session ->
            metadata.origins.any { bridgeLocalOrigin(it).host == host } && runCatching {
                // The host must belong to an advertised origin and the session leaf must match the
                // pin again; any error reading peer certificates counts as a mismatch.
                MessageDigest.isEqual(session.peerCertificates[0].encoded, der)
            }.getOrDefault(false)
        }
        .proxy(Proxy.NO_PROXY)
        .addInterceptor { chain ->
            val url = chain.request().url
            // Scheme, host and port must match one origin, or IllegalArgumentException is thrown
            // before the call proceeds.
            require(metadata.origins.any { bridgeLocalOrigin(it).let { origin -> url.scheme == "https" && url.host == origin.host && url.port == origin.port } })
            chain.proceed(chain.request())
        }
        .connectTimeout(650, TimeUnit.MILLISECONDS).readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS).build()
}
