/*
 * Finds ONVIF video transmitters on the local IPv4 network with WS-Discovery. search builds one
 * Probe with a fresh message ID, multicasts it up to three times from a socket bound to the given
 * address, and passes each received datagram to onvifDiscoveryMatches. That function keeps only
 * replies tied to that message ID whose endpoint points back at the sending host. Results are
 * keyed by host and reported through onFound as they arrive. cancel increments a generation
 * counter and closes the socket; the running search then stops and does not rethrow the resulting
 * socket error.
 */
package com.fenberix.app

import java.io.IOException
import java.io.StringWriter
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The message ID must be urn:uuid: followed by a parseable UUID, because replies are accepted only
 * when RelatesTo echoes it exactly.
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
    // The prefixes are declared on the Envelope, so the "dn:" inside the Types text resolves to
    // the ONVIF network namespace.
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
 * Any failed require or parse error is caught by runCatching, so a bad datagram yields an empty
 * list instead of an exception.
 */
internal fun onvifDiscoveryMatches(
    packet: ByteArray,
    sender: InetAddress,
    messageId: String,
): List<OnvifDiscoveredCamera> = runCatching {
    require(packet.size <= 32_768)
    val source = sender as? Inet4Address
    require(source != null && (source.isSiteLocalAddress || source.isLinkLocalAddress) && !source.isLoopbackAddress)
    val envelope = onvifXml(String(packet, Charsets.UTF_8)).child("Envelope") ?: return emptyList()
    val header = envelope.child("Header") ?: return emptyList()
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

internal class OnvifDiscovery {
    @Volatile
    private var socket: MulticastSocket? = null
    /**
     * Each search captures a new value; cancel or a newer search increments it, so an older loop
     * sees a mismatch and stops.
     */
    private val generation = AtomicInteger()

    /**
     * Counts every datagram in the latest search, including ones that are rejected.
     */
    @Volatile
    var receivedPacketCount = 0
        private set

    fun cancel() {
        generation.incrementAndGet()
        // Closing the socket unblocks a pending receive with a SocketException, which search
        // swallows because the generation has changed.
        socket?.close()
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun search(
        localAddress: Inet4Address,
        bindNetwork: (MulticastSocket) -> Unit = {},
        target: InetSocketAddress = InetSocketAddress(
            InetAddress.getByName("239.255.255.250"), 3702
        ),
        durationMs: Long = 8000L,
        onFound: (OnvifDiscoveredCamera) -> Unit = {}
    ): List<OnvifDiscoveredCamera> {
        require(durationMs in 250L..10_000L)
        val run = generation.incrementAndGet()
        receivedPacketCount = 0
        val messageId = "urn:uuid:${UUID.randomUUID()}"
        val probe = onvifDiscoveryProbe(messageId)
        val matches = linkedMapOf<String, OnvifDiscoveredCamera>()
        // Created unbound so the bindNetwork hook runs before bind.
        val socket = MulticastSocket(null).also { socket = it }
        try {
            bindNetwork(socket)
            socket.bind(InetSocketAddress(localAddress, 0))
            socket.networkInterface = NetworkInterface.getByInetAddress(localAddress)
            // A TTL of 1 keeps the multicast probe within the local subnet.
            socket.timeToLive = 1
            // The 200 ms receive timeout wakes the loop to check duration, cancellation and the
            // send schedule even when no replies arrive.
            socket.soTimeout = 200
            val started = System.nanoTime()
            // Probe send times in milliseconds after the search starts.
            val sends = longArrayOf(0L, 300L, 900L)
            var sent = 0
            var packets = 0
            while (run == generation.get() && !Thread.currentThread().isInterrupted &&
                packets < 256 && matches.size < 64) {
                val elapsed = (System.nanoTime() - started) / 1_000_000L
                if (elapsed >= durationMs) break
                // At most one probe goes out per pass, so a send can lag its time by up to one
                // receive timeout; at 350 ms with one probe sent, the second goes out.
                if (sent < sends.size && elapsed >= sends[sent]) {
                    socket.send(DatagramPacket(probe, probe.size, target))
                    sent++
                }
                // One byte over the 32768 limit, so an oversized datagram fills the buffer, shows
                // length 32769 and is dropped by the check below.
                val buffer = ByteArray(32769)
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                packets++
                receivedPacketCount = packets
                // A cancel that arrives while receive is blocked drops the packet just read.
                if (run != generation.get()) break
                if (packet.length <= 32768) {
                    onvifDiscoveryMatches(buffer.copyOf(packet.length), packet.address, messageId)
                        .forEach { found ->
                            if (matches.size < 64 && matches.putIfAbsent(found.host, found) == null) onFound(found)
                        }
                }
            }
        } catch (cause: SocketException) {
            // A socket error is rethrown only if it was not caused by cancel or interrupt.
            if (run == generation.get() && !Thread.currentThread().isInterrupted) throw cause
        } finally {
            socket.close()
            // The field is cleared only if it still holds this socket, since a newer search may
            // already have replaced it.
            if (this.socket === socket) this.socket = null
        }
        return matches.values.toList()
    }
}
