package com.fenberix.app

import java.io.IOException
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.xmlpull.v1.XmlPullParserException

internal class OnvifDiscovery {
    @Volatile
    private var socket: MulticastSocket? = null
    private val generation = AtomicInteger()

    @Volatile
    var receivedPacketCount = 0
        private set

    fun cancel() {
        // Changing the generation ends the running loop. Closing the socket unblocks receive, and
        // the resulting SocketException is then swallowed.
        generation.incrementAndGet()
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
        // The socket is published before binding so cancel can close it at any point.
        val socket = MulticastSocket(null).also { socket = it }
        try {
            bindNetwork(socket)
            socket.bind(InetSocketAddress(localAddress, 0))
            socket.networkInterface = NetworkInterface.getByInetAddress(localAddress)
            // A TTL of 1 keeps probes on the local subnet.
            socket.timeToLive = 1
            // The short receive timeout lets the loop recheck cancellation, elapsed time and the
            // probe schedule at least every 200 ms.
            socket.soTimeout = 200
            val started = System.nanoTime()
            // Probe send times in milliseconds after the search starts.
            val sends = longArrayOf(0L, 300L, 900L)
            var sent = 0
            var packets = 0
            // Stops after 256 packets or 64 cameras, whichever comes first.
            while (run == generation.get() && !Thread.currentThread().isInterrupted &&
                packets < 256 && matches.size < 64) {
                val elapsed = (System.nanoTime() - started) / 1_000_000L
                if (elapsed >= durationMs) break
                if (sent < sends.size && elapsed >= sends[sent]) {
                    socket.send(DatagramPacket(probe, probe.size, target))
                    sent++
                }
                // One byte over the 32768 limit, so a longer datagram fills the buffer and is then
                // dropped.
                val buffer = ByteArray(32769)
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                packets++
                receivedPacketCount = packets
                if (run != generation.get()) break
                if (packet.length <= 32768) {
                    onvifDiscoveryMatches(buffer.copyOf(packet.length), packet.address, messageId)
                        .forEach { found ->
                            if (matches.size < 64 && matches.putIfAbsent(found.host, found) == null) onFound(found)
                        }
                }
            }
        } catch (cause: SocketException) {
            // Errors caused by cancel or interrupt are swallowed; any others are rethrown.
            if (run == generation.get() && !Thread.currentThread().isInterrupted) throw cause
        } finally {
            socket.close()
            // Cleared only if the field still holds this socket, since a newer search may have
            // replaced it.
            if (this.socket === socket) this.socket = null
        }
        return matches.values.toList()
    }
}
