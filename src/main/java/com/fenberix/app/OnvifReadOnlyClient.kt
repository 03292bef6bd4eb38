/*
 * Connects read-only to an ONVIF device and resolves a playable RTSP address for one of its video
 * profiles. connect normalizes the endpoint and estimates a clock offset from the device time. It
 * then lists services and asks the Media (ver10) service and then the Media2 (ver20) service for
 * profiles, returning an OnvifConnection. stream needs a profile from that connection and falls
 * back to Media2 when a Media1 stream request is reported unsupported. The top-level helpers
 * validate tokens, endpoints, stream URIs and XML input against fixed size and nesting limits.
 */
package com.fenberix.app

import java.io.IOException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import java.net.URI
import java.io.StringReader
import okhttp3.HttpUrl
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The default client follows no redirects and limits each call to 10 seconds; the transport is
 * built on this same client.
 */
internal class OnvifReadOnlyClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false).callTimeout(10, TimeUnit.SECONDS).build()
) {
    private val transport = OnvifSoapTransport(http)

    /**
     * When supportedOnly is true, only profiles whose encoding passes onvifSupportedVideoEncoding
     * are kept.
     */
    fun connect(endpoint: String, credentials: OnvifCredentials, supportedOnly: Boolean = true): OnvifConnection =
        onvifEndpoint(endpoint).let { device ->
            val deviceUri = device.toASCIIString()
            val clockResponse = try {
                // The clock is read with offset 0 because no offset is known yet; the device URI
                // serves as both origin and endpoint.
                request(deviceUri, deviceUri, credentials, OnvifSoapOperation.Clock, 0L)
            } catch (exception: OnvifSoapException) {
                // Only a fault marked unsupported, and not an authentication or permission fault,
                // is tolerated; the clock is then null and the offset stays 0.
                if (!exception.unsupported || exception.authentication || exception.permission) throw exception
                null
            } catch (exception: OnvifHttpException) {
                // Statuses 404, 405 and 501 are read as the operation not being implemented; any
                // other status propagates.
                if (exception.statusCode !in setOf(404, 405, 501)) throw exception
                null
            }
            // A device clock that cannot be read or parsed is treated as having no offset.
            val offset = runCatching {
                clockResponse?.descendant("UTCDateTime")?.let { clock ->
                    val date = clock.descendant("Date")!!
                    val time = clock.descendant("Time")!!
                    // Each part is zero-padded to two digits, so Month "3" becomes "03".
                    val timestamp = "${date.child("Year")!!.text}-${
                        date.child("Month")!!.text.padStart(2, '0')}-${
                            date.child("Day")!!.text.padStart(2, '0')}T${
                                time.child("Hour")!!.text.padStart(2, '0')}:${
                                    time.child("Minute")!!.text.padStart(2, '0')}:${
                                        time.child("Second")!!.text.padStart(2, '0')}Z"
                    val position = ParsePosition(0)
                    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them over.
                    val parsed = timestampFormat().apply { isLenient = false }.parse(timestamp, position)
                    // Trailing characters leave the position short of the string length and fail
                    // here. The drift must then lie within one day (±86,400,000 ms), or
                    // runCatching falls back to 0.
                    require(parsed != null && position.index == timestamp.length)
                    (parsed.time - System.currentTimeMillis()).also { drift -> require(drift in -86_400_000L..86_400_000L) }
                } ?: 0L
            }.getOrDefault(0L)
            // At most 128 services are accepted.
            val services = request(deviceUri, deviceUri, credentials, OnvifSoapOperation.Services, offset)
                .descendants("Service").also { require(it.size <= 128) }
            // Version 1 uses the Media service and version 2 uses Media2; a version with no
            // advertised endpoint is skipped.
            for (version in 1..2) {
                val media = mediaEndpoint(services, if (version == 1) MEDIA else MEDIA2)
                    ?: continue
                val response = try {
                    request(
                        deviceUri, media, credentials,
                        if (version == 1) OnvifSoapOperation.Profiles else OnvifSoapOperation.Profiles2,
                        offset
                    )
                } catch (exception: OnvifSoapException) {
                    // Only Media1 may fall through to Media2; any error from version 2 propagates.
                    if (version == 1 && exception.unsupported && !exception.authentication && !exception.permission) continue
                    throw exception
                } catch (exception: OnvifHttpException) {
                    if (version == 1 && exception.statusCode in setOf(404, 405, 501)) continue
                    throw exception
                }
                // Only direct children of the returned node named Profiles count.
                val profileNodes = response.children.filter { it.name == "Profiles" }
                if (profileNodes.size > 256) throw IllegalArgumentException("Too many ONVIF profiles")
                val seen = linkedSetOf<String>()
                // Each token is validated; a repeated token fails the whole listing.
                val profiles = profileNodes.map { profile ->
                    val token = onvifToken(profile.attributes["token"] ?: throw IOException("Missing profile token"))
                    require(seen.add(token)) { "Duplicate ONVIF profile" }
                    // Media2 nests configurations under Configurations with shorter element names,
                    // while Media1 places them directly on the profile.
                    val configurations = if (version == 2) profile.child("Configurations") else profile
                    val encoder = configurations?.child(if (version == 2) "VideoEncoder" else "VideoEncoderConfiguration")
                    // A missing encoding becomes empty, which the supported-encoding check
                    // rejects.
                    val encoding = encoder?.child("Encoding")?.text.orEmpty()
                    val ptz = configurations?.child(if (version == 2) "PTZ" else "PTZConfiguration")
                    // Name falls back to the token. Resolution reads as "1920 × 1080", and a
                    // missing Width gives " × 1080".
                    OnvifProfile(
                        token = token, name = profile.child("Name")?.text ?: token,
                        encoding = encoding,
                        ptzConfiguration = ptz?.attributes?.get("token")?.let { onvifToken(it) },
                        ptzNode = ptz?.child("NodeToken")?.text?.let { onvifToken(it) },
                        videoSource = configurations?.child(if (version == 2) "VideoSource" else "VideoSourceConfiguration")
                            ?.child("SourceToken")?.text?.let { onvifToken(it) },
                        resolution = encoder?.child("Resolution")?.let { resolution ->
                            "${resolution.child("Width")?.text ?: ""} × ${resolution.child("Height")?.text ?: ""}"
                        }
                    )
                }.filter { !supportedOnly || onvifSupportedVideoEncoding(it.encoding) }
                // The first version that keeps at least one profile after filtering wins; if every
                // Media1 profile is filtered out, Media2 is tried.
                if (profiles.isNotEmpty()) return OnvifConnection(deviceUri, media, profiles, offset, version)
            }
            // Reached when neither version advertises an endpoint or keeps a profile.
            throw OnvifUnsupportedVideoException()
        }

    /**
     * Returns null when no service has the namespace or the match lacks XAddr, and throws when
     * more than one matches.
     */
    private fun mediaEndpoint(services: List<OnvifXmlNode>, namespace: String) =
        services.filter { it.child("Namespace")?.text == namespace }
            .also { require(it.size <= 1) { "Duplicate ONVIF media service" } }.singleOrNull()?.child("XAddr")?.text

    /**
     * The profile must be one of this connection's profiles, so connect has to run first.
     */
    fun stream(connection: OnvifConnection, profile: OnvifProfile, credentials: OnvifCredentials): URI {
        require(profile in connection.profiles && connection.mediaVersion in 1..2)
        val response = try {
            request(connection.deviceEndpoint, connection.mediaEndpoint,
                credentials,
                if (connection.mediaVersion == 2) OnvifSoapOperation.Stream2 else OnvifSoapOperation.Stream,
                connection.clockOffsetMs, profile.token)
        } catch (exception: OnvifSoapException) {
            // The fallback applies only to a Media1 connection and an unsupported fault that is
            // not about authentication or permission.
            if (connection.mediaVersion != 1 || !exception.unsupported ||
                exception.authentication || exception.permission) throw exception
            media2Stream(connection, profile, credentials)
        } catch (exception: OnvifHttpException) {
            if (connection.mediaVersion != 1 ||
                exception.statusCode !in setOf(404, 405, 501)) throw exception
            media2Stream(connection, profile, credentials)
        }
        // The first Uri element anywhere in the response is checked and rewritten with
        // credentials.
        return onvifStreamUri(response.descendant("Uri")?.text ?: throw IOException("Missing RTSP URI"),
            connection.deviceEndpoint, credentials)
    }

    /**
     * Rediscovers Media2 from the device services, relists its profiles and confirms that the
     * Media1 profile token exists there with the same encoding before requesting the stream.
     */
    private fun media2Stream(connection: OnvifConnection, profile: OnvifProfile, credentials: OnvifCredentials): OnvifXmlNode {
        val services = request(connection.deviceEndpoint, connection.deviceEndpoint, credentials,
            OnvifSoapOperation.Services, connection.clockOffsetMs).descendants("Service")
        require(services.size <= 128)
        val media = services.filter { it.child("Namespace")?.text == MEDIA2 }
        // Exactly one Media2 service is required; zero or several both fail.
        require(media.size == 1) { "Media2 unavailable or ambiguous" }
        val mediaEndpoint = media.single().child("XAddr")?.text ?: throw IOException("Missing Media2 endpoint")
        val profiles = request(
            connection.deviceEndpoint, mediaEndpoint, credentials,
            OnvifSoapOperation.Profiles2, connection.clockOffsetMs
        ).children.filter { it.name == "Profiles" }
        require(profiles.size <= 256)
        val tokens = profiles.map { onvifToken(it.attributes["token"] ?: throw IOException("Missing profile token")) }
        require(tokens.distinct().size == tokens.size) { "Duplicate ONVIF profile" }
        // The raw token attribute is compared with the Media1 token, so the match is exact and
        // case-sensitive.
        val selected = profiles.filter { it.attributes["token"] == profile.token }.singleOrNull()
            ?: throw OnvifProfileUnavailableException()
        val encoding = selected.child("Configurations")?.child("VideoEncoder")?.child("Encoding")?.text.orEmpty()
        // A mismatched or unsupported encoding makes the lazy message block throw
        // OnvifUnsupportedVideoException in place of IllegalArgumentException.
        require(onvifSupportedVideoEncoding(encoding) && encoding.equals(profile.encoding, ignoreCase = true)) {
            throw OnvifUnsupportedVideoException()
        }
        return request(connection.deviceEndpoint, mediaEndpoint, credentials,
            OnvifSoapOperation.Stream2, connection.clockOffsetMs, profile.token)
    }

    /**
     * Cancels every queued and running call on this client's dispatcher.
     */
    fun cancel() = http.dispatcher.cancelAll()

    private fun request(
        origin: String,
        endpoint: String,
        credentials: OnvifCredentials,
        operation: OnvifSoapOperation,
        offsetMs: Long,
        token: String? = null
    ): OnvifXmlNode = transport.request(origin, endpoint, credentials, operation, offsetMs, token)

    companion object {
        private const val SOAP = "http://www.w3.org/2003/05/soap-envelope"
        private const val WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
        private const val WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
        private const val WSSE_PROFILE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0"
        private const val WSSE_ENCODING = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0"
        private const val SCHEMA = "http://www.onvif.org/ver10/schema"
        private const val DEVICE = "http://www.onvif.org/ver10/device/wsdl"
        private const val MEDIA = "http://www.onvif.org/ver10/media/wsdl"
        private const val MEDIA2 = "http://www.onvif.org/ver20/media/wsdl"
        // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared
        // between calls.
        private fun timestampFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
}

internal fun onvifSupportedVideoEncoding(encoding: String): Boolean {
    // The comparison ignores case, so "h264" and "H265" both pass.
    return encoding.equals("H264", true) || encoding.equals("H265", true)
}

internal fun onvifToken(value: String): String {
    // Tokens must be non-blank, at most 64 characters long and free of control characters; a valid
    // token is returned unchanged.
    require(value.isNotBlank() && value.length <= 64 && value.none { it.isISOControl() }) { "Invalid ONVIF token" }
    return value
}

internal fun onvifEndpoint(value: String): URI {
    val endpoint = URI(value.trim().let { if ("://" in it) it else "http://$it" })
    // An authority ending in ":" rejects an empty port such as "host:", which URI reports as port
    // -1.
    require(endpoint.scheme in listOf("http", "https") && !endpoint.host.isNullOrBlank() &&
            endpoint.userInfo == null && endpoint.query == null && endpoint.fragment == null &&
            (endpoint.port == -1 || endpoint.port in 1..65535) && !endpoint.rawAuthority.endsWith(":")) {
        "Invalid ONVIF endpoint"
    }
    // An empty or "/" path becomes /onvif/device_service, and a port of -1 stays absent; any other
    // path is kept as given.
    return if (endpoint.path.isNullOrEmpty() || endpoint.path == "/") {
        URI(endpoint.scheme, null, endpoint.host, endpoint.port, "/onvif/device_service", null, null)
    } else endpoint
}

internal fun onvifStreamUri(value: String, endpoint: String, credentials: OnvifCredentials): URI {
    val stream = URI(value)
    // The stream must use rtsp on the same host as the device endpoint, with host case ignored.
    require(stream.scheme == "rtsp" && stream.host.equals(URI(endpoint).host, true) &&
            stream.fragment == null && (stream.port == -1 || stream.port in 1..65535) &&
            !stream.rawAuthority.endsWith(":")) {
        "Invalid camera stream"
    }
    // HttpUrl is used only to percent-encode the username and password; its scheme and host do not
    // appear in the result.
    val authenticated = HttpUrl.Builder().scheme("http").host(stream.host)
        .username(credentials.username).password(credentials.password).build()
    // An empty username omits the user info entirely, so the password is dropped as well.
    val userInfo = if (credentials.username.isEmpty()) {
        ""
    } else "${authenticated.encodedUsername}:${authenticated.encodedPassword}@"
    // An IPv6 literal that URI returns without brackets is bracketed so that the rebuilt authority
    // parses.
    val host = if (':' in stream.host && !stream.host.startsWith("[")) "[${stream.host}]" else stream.host
    val port = if (stream.port >= 0) ":${stream.port}" else ""
    // The path and query are reused in raw form so their encoding is kept; a fragment was already
    // rejected.
    return URI("rtsp://$userInfo$host$port${stream.rawPath.orEmpty()}" +
            (stream.rawQuery?.let { "?$it" }.orEmpty()))
}

/**
 * Builds a tree under a synthetic "root" node whose single child is the document element; input is
 * limited to 1,048,576 characters.
 */
internal fun onvifXml(value: String): OnvifXmlNode {
    require(value.length <= 1_048_576)
    val pull = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser()
    pull.setInput(StringReader(value))
    val root = OnvifXmlNode("root", emptyMap())
    val stack = mutableListOf(root)
    // Depth is never decremented, so it counts every start tag, and the limit of 10,000 caps the
    // total number of elements.
    var depth = 0
    while (pull.eventType != XmlPullParser.END_DOCUMENT) {
        when (pull.eventType) {
            XmlPullParser.START_TAG -> {
                depth += 1
                // The stack holds root plus the open elements, so requiring fewer than 32 limits
                // nesting to 31 elements; each element may carry up to 64 attributes.
                require(stack.size < 32 && depth <= 10_000 && pull.attributeCount <= 64)
                val attributes = buildMap {
                    for (index in 0 until pull.attributeCount) {
                        put(pull.getAttributeName(index), pull.getAttributeValue(index))
                    }
                }
                val node = OnvifXmlNode(pull.name, attributes, pull.namespace.orEmpty())
                stack.last().children.add(node)
                stack += node
            }
            // Text arrives in several events and accumulates on the innermost open element until
            // its end tag trims it.
            XmlPullParser.TEXT, XmlPullParser.CDSECT -> stack.last().text += pull.text
            // Only the predefined XML entities are accepted; any document type declaration is rejected.
            XmlPullParser.ENTITY_REF -> {
                if (pull.name !in setOf("amp", "lt", "gt", "quot", "apos")) throw IOException("XML entities prohibited")
                // The replacement text of a predefined entity is appended to the current text.
                stack.last().text += pull.text.orEmpty()
            }
            XmlPullParser.END_TAG -> {
                stack.last().text = stack.last().text.trim()
                stack.removeAt(stack.lastIndex)
            }
            XmlPullParser.DOCDECL ->
                throw IOException("XML entities prohibited")
        }
        // nextToken, unlike next, reports DOCDECL and ENTITY_REF events so that the checks above
        // see them.
        pull.nextToken()
    }
    // All elements must be closed and there must be exactly one top-level element.
    require(stack.size == 1 && root.children.size == 1)
    return root
}
