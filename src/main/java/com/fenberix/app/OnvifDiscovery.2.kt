package com.fenberix.app

import java.io.StringWriter
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.util.UUID
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Builds a WS-Discovery Probe for NetworkVideoTransmitter devices. The messageId must look like
 * "urn:uuid:<uuid>", otherwise this throws IllegalArgumentException.
 */
internal fun onvifDiscoveryProbe(messageId: String): ByteArray {
    require(messageId.startsWith("urn:uuid:"))
    require(runCatching { UUID.fromString(messageId.removePrefix("urn:uuid:")) }.isSuccess)
    val envelope = "http://www.w3.org/2003/05/soap-envelope"
    val addressing = "http://schemas.xmlsoap.org/ws/2004/08/addressing"
    val discovery = "http://schemas.xmlsoap.org/ws/2005/04/discovery"
    val network = "http://www.onvif.org/ver10/network/wsdl"
    val stringWriter = StringWriter()
    val serializer = XmlPullParserFactory.newInstance().newSerializer()
    fun element(namespace: String, name: String, text: String) {
        serializer.startTag(namespace, name)
        serializer.text(text)
        serializer.endTag(namespace, name)
    }
    serializer.setOutput(stringWriter)
    // Prefixes must be set before the first startTag so they are declared on Envelope. The "dn"
    // prefix is needed because the Types text below names it.
    serializer.setPrefix("s", envelope)
    serializer.setPrefix("a", addressing)
    serializer.setPrefix("d", discovery)
    serializer.setPrefix("dn", network)
    serializer.startTag(envelope, "Envelope")
    serializer.startTag(envelope, "Header")
    element(addressing, "MessageID", messageId)
    serializer.startTag(addressing, "ReplyTo")
    element(addressing, "Address", "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous")
    serializer.endTag(addressing, "ReplyTo")
    element(addressing, "To", "urn:schemas-xmlsoap-org:ws:2005:04:discovery")
    element(addressing, "Action", "http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe")
    serializer.endTag(envelope, "Header")
    serializer.startTag(envelope, "Body")
    serializer.startTag(discovery, "Probe")
    element(discovery, "Types", "dn:NetworkVideoTransmitter")
    serializer.endTag(discovery, "Probe")
    serializer.endTag(envelope, "Body")
    serializer.endTag(envelope, "Envelope")
    serializer.flush()
    return stringWriter.toString().toByteArray(Charsets.UTF_8)
}

/**
 * Every rejected check or parse failure returns an empty list instead of throwing.
 */
internal fun onvifDiscoveryMatches(
    packet: ByteArray,
    sender: InetAddress,
    messageId: String,
): List<OnvifDiscoveredCamera> = runCatching {
    require(packet.size <= 32_768)
    val source = sender as? Inet4Address
    // Only private or link-local IPv4 senders are accepted.
    require(source != null && (source.isSiteLocalAddress || source.isLinkLocalAddress) && !source.isLoopbackAddress)
    val envelope = onvifXml(String(packet, Charsets.UTF_8)).child("Envelope") ?: return emptyList()
    val header = envelope.child("Header") ?: return emptyList()
    // Replies to any other probe are ignored: RelatesTo must equal this probe's MessageID.
    require(header.child("RelatesTo")?.text == messageId)
    require(header.child("Action")?.text == "http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches")
    envelope.child("Body")?.child("ProbeMatches")?.children.orEmpty()
        .filter { it.name == "ProbeMatch" }
        .take(64)
        .mapNotNull { match ->
            val isVideoTransmitter = match.child("Types")?.text.orEmpty().split(Regex("\\s+")).any { it.substringAfter(':') == "NetworkVideoTransmitter" }
            if (!isVideoTransmitter) return@mapNotNull null
            // A port of -1 means the scheme's default port.
            val endpoint = match.child("XAddrs")?.text.orEmpty().split(Regex("\\s+")).asSequence()
                .take(16)
                .mapNotNull { value -> runCatching { onvifEndpoint(value) }.getOrNull() }
                .firstOrNull { it.host == source.hostAddress && it.port in -1..65_535 && it.port != 0 }
                ?: return@mapNotNull null
            val scopes = match.child("Scopes")?.text.orEmpty()
            val name = scopes.split(Regex("\\s+"))
                .asSequence()
                .take(32)
                .mapNotNull { scope ->
                    val uri = runCatching { URI(scope) }.getOrNull() ?: return@mapNotNull null
                    if (uri.scheme == "onvif" && uri.host == "www.onvif.org" && uri.path?.startsWith("/name/") == true) {
                        uri.path.removePrefix("/name/")
                    } else {
                        null
                    }
                }
                .firstOrNull()
                ?.filterNot { it.isISOControl() }
                ?.take(80)
                ?.trim()
                .orEmpty()
                .ifBlank { source.hostAddress.orEmpty() }
            OnvifDiscoveredCamera(
                name = name,
                endpoint = endpoint.normalize().toASCIIString(),
                host = source.hostAddress.orEmpty(),
            )
        }
        .distinctBy { it.host }
}.getOrElse { emptyList() }
