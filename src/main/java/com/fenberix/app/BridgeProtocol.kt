/*
 * Validates everything exchanged with a Bridge service: secrets, origins and endpoints are checked
 * against strict shapes, JSON replies are scanned character by character before org.json parses
 * them, and response bodies are read under fixed byte limits. bridgeHttp builds an OkHttp client
 * with redirects, retries, authentication, cookies and caching turned off, and it rejects any
 * status other than 200 or 206. bridgeMediaClient adds two application interceptors to that client
 * for one camera's HLS files. The first checks each request URL, then buffers, size-limits and
 * validates the reply, and the second answers the call from a BridgeMediaTransport instead of the
 * network. Failures surface as IllegalArgumentException from require, as IOException, or as the
 * Bridge-specific exceptions.
 */
package com.fenberix.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.ByteString.Companion.decodeBase64
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal val bridgeIdPattern = Regex("[A-Za-z0-9_-]{1,64}")
private val bridgeSegmentPattern = Regex("segment-[0-9]{1,20}\\.ts")
private const val BRIDGE_JSON_LIMIT = 1 shl 20
/**
 * Playlist cap of 65536 bytes and segment cap of 8388608 bytes, used by bridgeMediaClient for both
 * bridgeRead and the transport.
 */
private const val BRIDGE_MANIFEST_LIMIT = 64 shl 10
private const val BRIDGE_SEGMENT_LIMIT = 8 shl 20

/**
 * Accepts only a canonical unpadded base64url encoding of 32 bytes. 43 characters carry 258 bits,
 * so the round-trip comparison also rejects inputs whose two spare bits are not zero. A failed
 * check throws IllegalArgumentException, and on success nothing is returned.
 */
internal fun bridgeSecret(value: String) = require(
    Regex("[A-Za-z0-9_-]{43}").matches(value) &&
        requireNotNull(value.decodeBase64()).size == 32 &&
        value.decodeBase64()?.base64Url()?.trimEnd('=') == value,
)

internal fun bridgeOrigin(value: String) = value
    .takeIf { it.length in 1..2048 && it.none { c -> c.isISOControl() || c == '\\' } }
    ?.let { URI(it) }
    ?.takeIf {
        it.scheme == "https" && it.host != null && it.rawUserInfo == null &&
            it.rawQuery == null && it.rawFragment == null && (it.rawPath ?: "") in listOf("", "/") &&
            (it.port == -1 || it.port in 1..65535)
    }
    ?.let { value.toHttpUrl().toString().removeSuffix("/") }
    ?: throw IllegalArgumentException("Failed requirement.")

fun bridgeEndpoint(value: String) = value
    .takeIf { it.length in 1..2048 && it.none { c -> c.isISOControl() || c == '\\' } }
    ?.let { URI(it) }
    ?.let {
        require(
            it.scheme == "https" && it.host != null && it.rawUserInfo == null &&
                it.rawQuery == null && it.rawFragment == null,
        )
        require(Regex("/v1/bridges/[A-Za-z0-9_-]{1,64}").matches(it.rawPath.orEmpty()))
        require(value == "${bridgeOrigin("https://" + it.rawAuthority)}${it.rawPath}")
        value
    }
    ?: throw IllegalArgumentException("Failed requirement.")

/**
 * 401 and 403 become ProviderAccessException and 200 returns normally. Every other code, including
 * 206, throws BridgeHttpException.
 */
internal fun bridgeStatus(code: Int) = when (code) {
    401, 403 -> throw ProviderAccessException(code)
    200 -> Unit
    else -> throw BridgeHttpException(code)
}

/**
 * Reads the stream to end of file into memory, allowing at most limit bytes in total. The check
 * runs before each write, so with a limit of 65536 exactly 65536 bytes are accepted and any
 * further non-empty read throws IllegalArgumentException. A read that returns 0 throws instead of
 * looping forever, and the stream is not closed here.
 */
fun bridgeRead(input: InputStream, limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8 shl 10)
    while (true) {
        val count = input.read(buffer)
        if (count < 0) return out.toByteArray()
        if (count == 0) throw IOException("Bridge response made no progress")
        require(count <= limit - out.size())
        out.write(buffer, 0, count)
    }
}

/**
 * Accepts only a narrow HLS media playlist: the first line must be exactly #EXTM3U, tags are
 * limited to the allowed set, URI attributes are banned, and every #EXTINF must be followed by one
 * segment-N.ts line. For example, #EXTM3U, #EXTINF:6.0, segment-0.ts, #EXT-X-ENDLIST passes. A
 * bare segment line, two #EXTINF lines in a row, or a trailing #EXTINF fails.
 */
private fun bridgeValidateManifest(bytes: ByteArray) {
    val text = bridgeUtf8(bytes)
    // Tabs and other control characters are rejected and only line breaks survive. CRLF endings
    // are handled by stripping the trailing carriage return on each line.
    require(text.none { it.isISOControl() && it != '\n' && it != '\r' })
    val lines = text.split('\n').map { it.removeSuffix("\r") }
    val allowed = setOf(
        "#EXT-X-VERSION", "#EXT-X-TARGETDURATION", "#EXT-X-MEDIA-SEQUENCE",
        "#EXT-X-DISCONTINUITY-SEQUENCE", "#EXTINF", "#EXT-X-ENDLIST",
        "#EXT-X-DISCONTINUITY", "#EXT-X-PROGRAM-DATE-TIME",
        "#EXT-X-INDEPENDENT-SEGMENTS", "#EXT-X-ALLOW-CACHE", "#EXT-X-PLAYLIST-TYPE",
    )
    var pendingExtinf = false
    var segments = 0
    require(lines.firstOrNull() == "#EXTM3U")
    for (line in lines.drop(1)) {
        if (line.isEmpty()) continue
        require(line == line.trim() && line.length <= 4096)
        if (line.startsWith("#")) {
            // The tag name is the text before the first colon, so tags without attributes, such as
            // #EXT-X-ENDLIST, are matched whole, and comment lines like "# note" fail.
            require(line.substringBefore(':') in allowed)
            require(!Regex("URI\\s*=", RegexOption.IGNORE_CASE).containsMatchIn(line))
            if (line.startsWith("#EXTINF:")) {
                require(!pendingExtinf && Regex("#EXTINF:[0-9]+(?:\\.[0-9]+)?,[^\\r\\n]*").matches(line))
                pendingExtinf = true
            }
        } else {
            require(pendingExtinf && bridgeSegmentPattern.matches(line))
            pendingExtinf = false
            segments++
        }
    }
    // There must be between 1 and 1000 segments, with no #EXTINF left waiting for its segment.
    require(!pendingExtinf && segments in 1..1000)
}

/**
 * Decoding is strict: malformed or unmappable bytes throw CharacterCodingException instead of
 * being replaced with U+FFFD.
 */
private fun bridgeUtf8(bytes: ByteArray): String = Charsets.UTF_8.newDecoder()
    .onMalformedInput(CodingErrorAction.REPORT)
    .onUnmappableCharacter(CodingErrorAction.REPORT)
    .decode(ByteBuffer.wrap(bytes)).toString()

/**
 * Returns only a real string value; numbers and booleans are not coerced and throw
 * IllegalArgumentException. A missing key makes JSONObject.get throw JSONException.
 */
fun JSONObject.bridgeString(key: String): String = get(key) as? String
    ?: throw IllegalArgumentException("Invalid Bridge field")

// Scans the whole document strictly (nesting depth, duplicate keys, trailing data) before JSONObject parses it.
fun bridgeJson(bytes: ByteArray): JSONObject {
    val text = bridgeUtf8(bytes)
    var index = 0

    fun whitespace() {
        while (index < text.length && text[index] in " \t\r\n") index++
    }

    fun string() {
        require(index < text.length && text[index++] == '"')
        while (index < text.length) {
            val c = text[index++]
            if (c == '"') return
            require(c >= ' ')
            if (c == '\\') {
                require(index < text.length)
                val escape = text[index++]
                if (escape == 'u') {
                    require(
                        index + 4 <= text.length &&
                            text.substring(index, index + 4).all { it in "0123456789abcdefABCDEF" },
                    )
                    index += 4
                    continue
                }
                require(escape in "\"\\/bfnrt")
            }
        }
        throw IllegalArgumentException("Invalid Bridge JSON")
    }

    // Validates one value at index, advances past it and recurses for containers. The top level is
    // depth 0, and nesting deeper than 12 throws, which also bounds the recursion.
    fun value(depth: Int) {
        require(depth <= 12)
        whitespace()
        require(index < text.length)
        val c = text[index]
        if (c == '"') {
            string()
            return
        }
        if (c != '[' && c != '{') {
            val start = index
            // A literal runs to the next delimiter, so an empty token appears wherever a value is
            // missing. In [1,], the value after the comma is empty and fails the number pattern,
            // which rejects trailing commas.
            while (index < text.length && text[index] !in ",]} \t\r\n") index++
            val literal = text.substring(start, index)
            require(literal in listOf("true", "false", "null") || Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").matches(literal))
            return
        }
        val isObject = text[index++] == '{'
        val close = if (isObject) '}' else ']'
        whitespace()
        if (index < text.length && text[index] == close) {
            index++
            return
        }
        val keys = LinkedHashSet<String>()
        while (true) {
            whitespace()
            if (isObject) {
                val start = index
                string()
                require(keys.add(JSONTokener(text.substring(start, index)).nextValue() as String))
                whitespace()
                require(index < text.length && text[index++] == ':')
            }
            value(depth + 1)
            whitespace()
            // Running out of input before a closing bracket falls through to the throw below.
            if (index >= text.length) break
            val next = text[index++]
            if (next == close) return
            require(next == ',')
        }
        throw IllegalArgumentException("Failed requirement.")
    }

    value(0)
    whitespace()
    require(index == text.length)
    // The scanner accepts any JSON value, but JSONObject rejects a top-level array or scalar, and
    // that is reported as IllegalArgumentException like other failures.
    return try {
        JSONObject(text)
    } catch (error: JSONException) {
        throw IllegalArgumentException("Invalid Bridge JSON")
    }
}

/**
 * Returns false when haDashboard is absent. When present, it must be an object with exactly the
 * keys version, equal to 1, and readOnly, equal to true. Otherwise the call throws, with
 * JSONException if the value is not an object.
 */
fun bridgeDashboardCapability(root: JSONObject): Boolean {
    if (!root.has("haDashboard")) return false
    val value = root.getJSONObject("haDashboard")
    val keys = value.keys().asSequence().toSet()
    require(keys == setOf("version", "readOnly") && value["version"] == 1 && value["readOnly"] == true)
    return true
}

/**
 * Derives a client from base, or from a default client, so its other settings carry over. With
 * redirects off, 3xx replies reach the network interceptor and fail like any status other than 200
 * or 206.
 */
fun bridgeHttp(base: OkHttpClient?): OkHttpClient = (base ?: OkHttpClient()).newBuilder()
    .followRedirects(false).followSslRedirects(false)
    .retryOnConnectionFailure(false)
    .authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
    .cookieJar(CookieJar.NO_COOKIES).cache(null)
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .callTimeout(30, TimeUnit.SECONDS)
    .addNetworkInterceptor {
        it.proceed(it.request()).also { response ->
            if (response.code != 200 && response.code != 206) {
                // The response is closed before bridgeStatus throws, so its resources are
                // released.
                response.close()
                bridgeStatus(response.code)
            }
        }
    }
    .build()

fun bridgeMediaClient(
    connection: BridgeConnection,
    camera: BridgeCamera,
    baseClient: OkHttpClient? = null,
    session: BridgeMediaTransport? = null,
): OkHttpClient {
    // The lazy message block throws BridgeDirectRequired itself, so a missing direct connection
    // surfaces as that exception instead of IllegalArgumentException.
    require(connection.direct != null) { throw BridgeDirectRequired() }
    bridgeEndpoint(connection.endpoint)
    // The camera must be streamable both as passed and in the connection's camera list under the
    // same id.
    require(camera.canStream && connection.cameras.any { it.id == camera.id && it.canStream })
    val base = "${connection.endpoint}/v1/cameras/${camera.id}" + "/hls/"
    val interceptor = Interceptor { chain ->
        val request = chain.request()
        val url = request.url
        val name = url.encodedPath.substringAfterLast('/')
        // A request must be a plain GET whose full URL is exactly base plus one file name, ending
        // for example in /hls/index.m3u8 or /hls/segment-12.ts. An extra path level, a query or
        // credentials makes it throw.
        if (!(
                request.method == "GET" && url.username.isEmpty() &&
                    url.password.isEmpty() && url.query == null && url.fragment == null &&
                    url.toString() == base + name &&
                    (name == "index.m3u8" || bridgeSegmentPattern.matches(name))
                )
        ) {
            throw IOException("Invalid Bridge media request")
        }
        val playlist = name == "index.m3u8"
        if (playlist && request.header("Range") != null) throw IOException("Invalid Bridge playlist range")
        val response = chain.proceed(request.newBuilder().header("Authorization", "Bearer ${connection.token}").build())
        try {
            if (response.code == 401 || response.code == 403) throw ProviderAccessException(response.code)
            // Segments may answer 206 for ranges, but playlists must answer 200.
            if (response.code != 200 && (response.code != 206 || playlist)) throw BridgeHttpException(response.code)
            val body = response.body ?: throw IOException("Missing Bridge media")
            val limit = if (playlist) BRIDGE_MANIFEST_LIMIT else BRIDGE_SEGMENT_LIMIT
            // An unknown length of -1 passes here, and bridgeRead then enforces the limit while
            // reading.
            require(body.contentLength() <= limit)
            val bytes = body.byteStream().use { bridgeRead(it, limit) }
            if (playlist) bridgeValidateManifest(bytes)
            // The body is replaced with the buffered bytes, so encoding headers are dropped and
            // Content-Length matches what was actually read.
            response.newBuilder().removeHeader("Transfer-Encoding")
                .removeHeader("Content-Encoding")
                .header("Content-Length", bytes.size.toString())
                .body(bytes.toResponseBody(body.contentType()))
                .build()
        } catch (error: Exception) {
            response.close()
            // A failure that is not an IOException, including the IllegalArgumentException from
            // the limit checks and manifest validation, is rethrown as a generic IOException after
            // the response is closed.
            throw if (error is IOException) error else IOException("Invalid Bridge media response")
        }
    }
    return bridgeHttp(baseClient).newBuilder()
        .apply {
            // Index 0 runs the URL and response checks ahead of every other application
            // interceptor, including any that come from baseClient.
            interceptors().add(0, interceptor)
            // This interceptor never calls proceed: it builds the response from the transport, so
            // no network request is made. Later interceptors, including the status-checking
            // network interceptor from bridgeHttp, never run, and the first interceptor still
            // applies its status and size checks to the result.
            interceptors().add(1, Interceptor { chain ->
                val request = chain.request()
                // Strips the endpoint's path, so /v1/bridges/b/v1/cameras/c/hls/index.m3u8 becomes
                // /v1/cameras/c/hls/index.m3u8.
                val path = request.url.encodedPath.removePrefix(connection.endpoint.toHttpUrl().encodedPath)
                // The transport gets the same byte limit as the first interceptor and a lambda
                // that reports whether the call was canceled. A missing session or a null result
                // throws BridgeDirectUnavailable.
                val transfer = session?.get(path, if (path.endsWith("index.m3u8")) BRIDGE_MANIFEST_LIMIT else BRIDGE_SEGMENT_LIMIT) {
                    chain.call().isCanceled()
                } ?: throw BridgeDirectUnavailable()
                val builder = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(transfer.status).message("Bridge")
                transfer.contentRange?.let { builder.header("Content-Range", it) }
                builder.body(transfer.body.toResponseBody(transfer.type.toMediaType())).build()
            })
        }
        .build()
}
