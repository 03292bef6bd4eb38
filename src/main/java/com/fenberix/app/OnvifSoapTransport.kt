/*
 * Builds one ONVIF SOAP 1.2 request for a chosen operation, sends it through OkHttp and returns
 * the operation's response element as an OnvifXmlNode. `request` runs in a fixed order: it checks
 * its inputs, serializes the envelope with an optional WS-Security UsernameToken header and
 * operation-specific body elements, then makes a per-call client with a one-shot HTTP Digest/Basic
 * authenticator. The reply is read with a size cap and parsed. The SOAP envelope is unwrapped,
 * faults are turned into OnvifSoapException flags, and the body's namespace and name must match
 * the operation.
 */
package com.fenberix.app

import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator
import java.io.IOException
import java.io.InterruptedIOException
import java.io.StringWriter
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.ByteString
import org.xmlpull.v1.XmlPullParserFactory
import org.xmlpull.v1.XmlSerializer

/**
 * Holds only the injected client; each call derives its own builder, so the settings changed per
 * request never alter `http` itself.
 */
class OnvifSoapTransport(private val http: OkHttpClient) {
    /**
     * Which optional arguments are required depends on `operation`; a missing one fails with
     * IllegalArgumentException from requireNotNull before anything is sent.
     */
    fun request(
        origin: String,
        endpoint: String,
        credentials: OnvifCredentials,
        operation: OnvifSoapOperation,
        offsetMs: Long,
        token: String? = null,
        relayActive: Boolean? = null,
        ptzMove: OnvifPtzTranslation? = null,
        presetToken: String? = null,
        imageChange: Pair<String, Double>? = null,
        stopPanTilt: Boolean = true,
        stopZoom: Boolean = true,
    ): OnvifXmlNode {
        // Stops before any network work if the calling thread was already interrupted.
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
        // The offset may be at most one day (86,400,000 ms) either way; it shifts the
        // UsernameToken Created time toward the camera's clock.
        require(offsetMs in -24L * 60 * 60 * 1000..24L * 60 * 60 * 1000) { "Invalid ONVIF clock offset" }
        token?.let(::onvifToken)
        presetToken?.let(::onvifToken)
        val service = onvifEndpoint(endpoint)
        val originUri = onvifEndpoint(origin)
        // The service URL must point at the same host as the origin, compared case-insensitively,
        // so credentials only go to the host the caller started from.
        require(service.host.equals(originUri.host, true)) { "Camera service host mismatch" }
        // An https origin requires an https service; an http origin allows either scheme.
        require(originUri.scheme != "https" || service.scheme == "https") { "Camera service downgrade refused" }
        val writer = StringWriter()
        // Prefixes are set before the Envelope tag so the serializer declares them on that first
        // element.
        val xml = XmlPullParserFactory.newInstance().newSerializer().apply { setOutput(writer) }
        xml.setPrefix("s", SOAP)
        xml.setPrefix("t", operation.namespace)
        xml.setPrefix("tt", SCHEMA)
        xml.setPrefix("wsse", WSSE)
        xml.setPrefix("wsu", WSU)
        xml.startTag(SOAP, "Envelope")
        xml.startTag(SOAP, "Header")
        // The Clock operation and an empty username both produce an empty Header.
        if (credentials.username.isNotEmpty() && operation != OnvifSoapOperation.Clock) {
            // WS-Security UsernameToken: Base64(SHA-1(nonce + created + password))
            val nonce = ByteArray(20).also { SecureRandom().nextBytes(it) }
            // Second-precision UTC plus the offset; for example, an offset of 5000 ms makes
            // Created 5 s later than the local clock.
            val created = timestampFormat().format(Date(System.currentTimeMillis() + offsetMs))
            // The bytes are hashed in the order raw nonce, Created text, password, matching the
            // comment above; toByteArray uses UTF-8.
            val digest = MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + credentials.password.toByteArray())
            xml.startTag(WSSE, "Security")
            xml.startTag(WSSE, "UsernameToken")
            xml.textElement(WSSE, "Username", credentials.username)
            xml.startTag(WSSE, "Password")
            xml.attribute(null, "Type", "$WSSE_PROFILE#PasswordDigest")
            xml.text(ByteString.of(*digest).base64())
            xml.endTag(WSSE, "Password")
            xml.startTag(WSSE, "Nonce")
            xml.attribute(null, "EncodingType", "$WSSE_ENCODING#Base64Binary")
            xml.text(ByteString.of(*nonce).base64())
            xml.endTag(WSSE, "Nonce")
            xml.textElement(WSU, "Created", created)
            xml.endTag(WSSE, "UsernameToken")
            xml.endTag(WSSE, "Security")
        }
        xml.endTag(SOAP, "Header")
        xml.startTag(SOAP, "Body")
        xml.startTag(operation.namespace, operation.method)
        // IncludeCapability is always placed in the device namespace, whatever namespace the
        // operation uses.
        if (operation == OnvifSoapOperation.Services) xml.textElement(DEVICE, "IncludeCapability", "false")
        if (operation == OnvifSoapOperation.Profiles2) xml.textElement(operation.namespace, "Type", "All")
        if (operation == OnvifSoapOperation.Stream2) {
            xml.textElement(operation.namespace, "Protocol", "RTSP")
            xml.textElement(operation.namespace, "ProfileToken", requireNotNull(token))
        }
        if (operation == OnvifSoapOperation.Stream) {
            xml.startTag(MEDIA, "StreamSetup")
            xml.textElement(SCHEMA, "Stream", "RTP-Unicast")
            xml.startTag(SCHEMA, "Transport")
            xml.textElement(SCHEMA, "Protocol", "RTSP")
            xml.endTag(SCHEMA, "Transport")
            xml.endTag(MEDIA, "StreamSetup")
            // In this layout StreamSetup is written before ProfileToken.
            xml.textElement(MEDIA, "ProfileToken", requireNotNull(token))
        }
        if (operation == OnvifSoapOperation.SetRelay) {
            xml.textElement(operation.namespace, "RelayOutputToken", requireNotNull(token))
            xml.textElement(operation.namespace, "LogicalState", if (requireNotNull(relayActive)) "active" else "inactive")
        }
        if (operation == OnvifSoapOperation.PtzOptions) {
            xml.textElement(operation.namespace, "ConfigurationToken", requireNotNull(token))
        }
        // All five PTZ calls address a media profile, so they share this ProfileToken element.
        if (operation in setOf(OnvifSoapOperation.PtzPresets, OnvifSoapOperation.PtzStatus, OnvifSoapOperation.PtzMove, OnvifSoapOperation.PtzStop, OnvifSoapOperation.PtzPreset)) {
            xml.textElement(operation.namespace, "ProfileToken", requireNotNull(token))
        }
        if (operation == OnvifSoapOperation.PtzMove) {
            val translation = requireNotNull(ptzMove)
            // Each component must be finite and within ±0.1; for example, 0.05 passes and 0.2 or
            // NaN is rejected.
            require(listOf(translation.x, translation.y, translation.z).all { it.isFinite() && it in -0.1..0.1 })
            // Exactly one of the two spaces must be set, so a single Move is either pan-tilt or
            // zoom.
            require((translation.panTiltSpace != null) xor (translation.zoomSpace != null))
            xml.startTag(operation.namespace, "Translation")
            if (translation.panTiltSpace != null) {
                require(translation.panTiltSpace == ONVIF_RELATIVE_PAN_TILT && translation.z == 0.0)
                xml.startTag(SCHEMA, "PanTilt")
                xml.attribute(null, "x", translation.x.toString())
                xml.attribute(null, "y", translation.y.toString())
                xml.attribute(null, "space", translation.panTiltSpace)
                xml.endTag(SCHEMA, "PanTilt")
            } else {
                // For zoom, x and y must be 0, and the Zoom element's x attribute carries
                // translation.z.
                require(translation.zoomSpace == ONVIF_RELATIVE_ZOOM && translation.x == 0.0 && translation.y == 0.0)
                xml.startTag(SCHEMA, "Zoom")
                xml.attribute(null, "x", translation.z.toString())
                xml.attribute(null, "space", requireNotNull(translation.zoomSpace))
                xml.endTag(SCHEMA, "Zoom")
            }
            xml.endTag(operation.namespace, "Translation")
        }
        if (operation == OnvifSoapOperation.PtzStop) {
            // At least one axis must be stopped; both flags are always written as "true" or
            // "false".
            require(stopPanTilt || stopZoom)
            xml.textElement(operation.namespace, "PanTilt", stopPanTilt.toString())
            xml.textElement(operation.namespace, "Zoom", stopZoom.toString())
        }
        if (operation == OnvifSoapOperation.PtzPreset) {
            xml.textElement(operation.namespace, "PresetToken", requireNotNull(presetToken))
        }
        if (operation in setOf(OnvifSoapOperation.ImageSettings, OnvifSoapOperation.ImageOptions, OnvifSoapOperation.SetImage)) {
            xml.textElement(operation.namespace, "VideoSourceToken", requireNotNull(token))
        }
        if (operation == OnvifSoapOperation.SetImage) {
            val (field, value) = requireNotNull(imageChange)
            // The field must be one of ONVIF_IMAGE_FIELDS, and its value is written with
            // Double.toString, so 50 becomes "50.0".
            require(field in ONVIF_IMAGE_FIELDS && value.isFinite())
            xml.startTag(operation.namespace, "ImagingSettings")
            xml.textElement(SCHEMA, field, value.toString())
            xml.endTag(operation.namespace, "ImagingSettings")
            xml.textElement(operation.namespace, "ForcePersistence", "true")
        }
        xml.endTag(operation.namespace, operation.method)
        xml.endTag(SOAP, "Body")
        xml.endTag(SOAP, "Envelope")
        xml.flush()
        // The SOAP 1.2 action rides as a media-type parameter; the SOAPAction header below carries
        // the same value for servers that look there.
        val body = writer.toString().toRequestBody("application/soap+xml; charset=utf-8; action=\"${operation.namespace}/${operation.method}\"".toMediaType())
        // The per-call client disables redirects and connection retries and caps the call timeout
        // at 10 s: a base of 0 (no limit) becomes 10,000 ms, 30,000 becomes 10,000, and 5,000
        // stays 5,000.
        val digest = DigestAuthenticator(Credentials(credentials.username, credentials.password), Charsets.ISO_8859_1)
        // Answers only the first 401 for the service URL; Basic is sent over HTTPS only
        val client = http.newBuilder().followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).callTimeout(if (http.callTimeoutMillis == 0) 10_000L else minOf(http.callTimeoutMillis, 10_000).toLong(), TimeUnit.MILLISECONDS).authenticator { route, response ->
            if (response.code != 401 || response.priorResponse != null || response.request.header("Authorization") != null || response.request.url != service.toASCIIString().toHttpUrl() || credentials.username.isEmpty()) return@authenticator null
            // Digest is chosen whenever it is offered, even if Basic is offered too.
            when {
                response.challenges().any { it.scheme.equals("Digest", true) } -> digest.authenticate(route, response)
                service.scheme == "https" && response.challenges().any { it.scheme.equals("Basic", true) } -> response.request.newBuilder().header("Authorization", okhttp3.Credentials.basic(credentials.username, credentials.password)).build()
                else -> null
            }
        }.build()
        val request = Request.Builder().url(service.toASCIIString()).post(body).header("SOAPAction", "\"${operation.namespace}/${operation.method}\"").build()
        // `use` closes the response on every path, including each throw below.
        client.newCall(request).execute().use { response ->
            if (response.code in setOf(401, 403) || response.code in 300..399) throw OnvifHttpException(response.code)
            // Reads in 8 KiB chunks and aborts once more than 1,048,576 bytes are buffered; a null
            // body becomes "Empty ONVIF response".
            val responseXml = response.body?.source()?.run {
                Buffer().also { sink -> while (read(sink, 8192) >= 0L) if (sink.size > 1_048_576) throw IOException("ONVIF response too large") }
            }?.readUtf8() ?: throw IOException("Empty ONVIF response")
            // A parse failure is rethrown as is on a 2xx status; otherwise the status wins, so a
            // 500 with an HTML page becomes OnvifHttpException(500).
            val document = try {
                onvifXml(responseXml)
            } catch (error: Exception) {
                if (response.isSuccessful) throw error
                throw OnvifHttpException(response.code)
            }
            // single() throws unless the document has exactly one top-level element.
            val root = document.children.single()
            var body = root
            // Both the SOAP 1.2 and SOAP 1.1 envelope namespaces are accepted; a root that is not
            // an Envelope is treated as the body itself.
            if (body.name == "Envelope") {
                require(body.namespace == SOAP || body.namespace == "http://schemas.xmlsoap.org/soap/envelope/")
                body = body.child("Body")?.children?.singleOrNull() ?: throw IOException("Invalid SOAP body")
            }
            if (body.name == "Fault") {
                // Gathers SOAP 1.2 Code/Value texts and the SOAP 1.1 faultcode, each without its
                // prefix, so "ter:NotAuthorized" becomes "NotAuthorized".
                val values = body.child("Code")?.descendants("Value")?.map { it.text.substringAfter(':') }.orEmpty() + listOfNotNull(body.child("faultcode")?.text?.substringAfter(':'))
                val authentication = values.any { it in setOf("NotAuthorized", "FailedAuthentication", "InvalidSecurity", "InvalidSecurityToken", "MessageExpired", "FailedCheck", "SecurityTokenUnavailable", "UnsupportedSecurityToken", "UnsupportedAlgorithm", "InvalidSecurityContext") }
                val permission = values.any { it in setOf("AccessDenied", "PermissionDenied", "OperationProhibited") }
                // A fault is thrown before the status check, so it also covers a 500 reply.
                // `unsupported` holds only if no auth or permission code appears, some value is an
                // unsupported-action code and every value is in the small set; for example,
                // [Sender, ActionNotSupported] gives true, but adding any other value gives false.
                throw OnvifSoapException(authentication = authentication, permission = permission, unsupported = !authentication && !permission && values.any { it == "ActionNotSupported" || it == "OptionalActionNotImplemented" } && values.all { it in setOf("Sender", "Receiver", "Action", "ActionNotSupported", "OptionalActionNotImplemented") })
            }
            if (!response.isSuccessful) throw OnvifHttpException(response.code)
            // An element without a namespace is accepted; otherwise it must match the operation's
            // namespace.
            if (body.namespace.isNotEmpty()) require(body.namespace == operation.namespace) { "Unexpected ONVIF namespace" }
            // For example, a method named GetProfiles must be answered by GetProfilesResponse.
            if (body.name != "${operation.method}Response") throw IOException("Unexpected ONVIF response")
            return body
        }
    }

    /**
     * Writes a start tag, its text and the matching end tag.
     */
    private fun XmlSerializer.textElement(namespace: String, name: String, value: String) {
        startTag(namespace, name)
        text(value)
        endTag(namespace, name)
    }

    companion object {
        private const val SOAP = "http://www.w3.org/2003/05/soap-envelope"
        private const val SCHEMA = "http://www.onvif.org/ver10/schema"
        private const val DEVICE = "http://www.onvif.org/ver10/device/wsdl"
        private const val MEDIA = "http://www.onvif.org/ver10/media/wsdl"
        private const val WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
        private const val WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
        private const val WSSE_PROFILE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0"
        private const val WSSE_ENCODING = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0"

        /**
         * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
         * Locale.US keeps the digits ASCII.
         */
        private fun timestampFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
}
