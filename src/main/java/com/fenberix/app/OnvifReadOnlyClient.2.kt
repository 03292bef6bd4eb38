package com.fenberix.app

import java.io.IOException
import java.io.StringReader
import java.net.URI
import okhttp3.HttpUrl
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

internal fun onvifSupportedVideoEncoding(encoding: String): Boolean {
    return encoding.equals("H264", true) || encoding.equals("H265", true)
}

internal fun onvifToken(value: String): String {
    // A token must be non-blank, at most 64 characters and free of control characters; valid input
    // is returned unchanged.
    require(value.isNotBlank() && value.length <= 64 && value.none { it.isISOControl() }) { "Invalid ONVIF token" }
    return value
}

internal fun onvifEndpoint(value: String): URI {
    val endpoint = URI(value.trim().let { if ("://" in it) it else "http://$it" })
    // Rejects embedded credentials, query, fragment, out-of-range ports and an authority ending in
    // ":" with no port.
    require(endpoint.scheme in listOf("http", "https") && !endpoint.host.isNullOrBlank() &&
            endpoint.userInfo == null && endpoint.query == null && endpoint.fragment == null &&
            (endpoint.port == -1 || endpoint.port in 1..65535) && !endpoint.rawAuthority.endsWith(":")) {
        "Invalid ONVIF endpoint"
    }
    // An empty or "/" path falls back to /onvif/device_service, keeping scheme, host and port.
    return if (endpoint.path.isNullOrEmpty() || endpoint.path == "/") {
        URI(endpoint.scheme, null, endpoint.host, endpoint.port, "/onvif/device_service", null, null)
    } else endpoint
}

internal fun onvifStreamUri(value: String, endpoint: String, credentials: OnvifCredentials): URI {
    val stream = URI(value)
    // The stream must be rtsp on the same host as the endpoint, compared case-insensitively.
    require(stream.scheme == "rtsp" && stream.host.equals(URI(endpoint).host, true) &&
            stream.fragment == null && (stream.port == -1 || stream.port in 1..65535) &&
            !stream.rawAuthority.endsWith(":")) {
        "Invalid camera stream"
    }
    // The builder is only used to percent-encode the username and password; its scheme and host
    // are not used.
    val authenticated = HttpUrl.Builder().scheme("http").host(stream.host)
        .username(credentials.username).password(credentials.password).build()
    // With an empty username, no user info is written and the password is dropped too.
    val userInfo = if (credentials.username.isEmpty()) {
        ""
    } else "${authenticated.encodedUsername}:${authenticated.encodedPassword}@"
    val host = if (':' in stream.host && !stream.host.startsWith("[")) "[${stream.host}]" else stream.host
    val port = if (stream.port >= 0) ":${stream.port}" else ""
    return URI("rtsp://$userInfo$host$port${stream.rawPath.orEmpty()}" +
            (stream.rawQuery?.let { "?$it" }.orEmpty()))
}

internal fun onvifXml(value: String): OnvifXmlNode {
    require(value.length <= 1_048_576)
    // Namespace awareness makes pull.name the local name, with the namespace kept separately on
    // the node.
    val pull = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser()
    pull.setInput(StringReader(value))
    val root = OnvifXmlNode("root", emptyMap())
    val stack = mutableListOf(root)
    var depth = 0
    while (pull.eventType != XmlPullParser.END_DOCUMENT) {
        when (pull.eventType) {
            XmlPullParser.START_TAG -> {
                depth += 1
                // depth is never decremented, so it caps total elements at 10,000; stack.size caps
                // nesting at 31 levels below root.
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
            // Text may arrive in several TEXT or CDSECT events, so it is appended and trimmed once
            // at END_TAG.
            XmlPullParser.TEXT, XmlPullParser.CDSECT -> stack.last().text += pull.text
            // Only the predefined XML entities are accepted; any document type declaration is rejected.
            XmlPullParser.ENTITY_REF -> {
                if (pull.name !in setOf("amp", "lt", "gt", "quot", "apos")) throw IOException("XML entities prohibited")
                stack.last().text += pull.text.orEmpty()
            }
            XmlPullParser.END_TAG -> {
                stack.last().text = stack.last().text.trim()
                stack.removeAt(stack.lastIndex)
            }
            XmlPullParser.DOCDECL ->
                throw IOException("XML entities prohibited")
        }
        // nextToken, unlike next, reports CDSECT, ENTITY_REF and DOCDECL so they can be handled
        // above.
        pull.nextToken()
    }
    // All tags must be closed and exactly one top-level element must exist.
    require(stack.size == 1 && root.children.size == 1)
    return root
}
