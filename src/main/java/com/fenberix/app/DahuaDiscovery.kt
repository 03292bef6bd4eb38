/*
 * Sends a DHIP discovery probe from a site-local IPv4 address and collects replies for a bounded
 * time. search opens a socket and sends the probe to the target. When the target is multicast, it
 * also sends the probe to the interface's broadcast address. It then polls receive in 200 ms
 * slices. Replies from the local subnet are parsed by dahuaDiscoveryReply and reported once per
 * host. cancel, called from another thread, sets a flag and closes the shared socket to end a
 * blocked receive.
 */
package com.fenberix.app

import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer

class DahuaDiscovery {
    @Volatile private var socket: MulticastSocket? = null
    @Volatile private var cancelled = false

    fun cancel() {
        cancelled = true
        socket?.close()
    }

    fun search(
        local: Inet4Address,
        prefix: Int,
        bindNetwork: (MulticastSocket) -> Unit = {},
        target: InetSocketAddress = InetSocketAddress("239.255.255.251", 37810),
        durationMs: Long = 4_000,
        found: (DahuaDiscoveredDevice) -> Unit = {},
    ) {
        require(prefix in 1..30)
        require(durationMs in 250..5_000)
        require(local.isSiteLocalAddress)
        if (cancelled) return
        // For prefix 24 this is 0xFFFFFF00, and replies whose masked address differs from the
        // masked local address are dropped.
        val mask = (-1 shl (32 - prefix))
        val seen = mutableSetOf<String>()
        // Created unbound so bindNetwork can act on it before bind.
        val active = MulticastSocket(null as SocketAddress?)
        socket = active
        try {
            if (cancelled) return
            bindNetwork(active)
            active.bind(InetSocketAddress(local, 0))
            active.networkInterface = NetworkInterface.getByInetAddress(local)
            active.timeToLive = 1
            active.soTimeout = 200
            active.broadcast = true
            val probe = dahuaDiscoveryProbe()
            active.send(DatagramPacket(probe, probe.size, target))
            if (target.address.isMulticastAddress) {
                active.networkInterface.interfaceAddresses
                    .firstOrNull { it.address == local }
                    ?.broadcast
                    ?.let { active.send(DatagramPacket(probe, probe.size, it, 37810)) }
            }
            val deadline = System.nanoTime() + durationMs * 1_000_000
            var packets = 0
            while (
                !cancelled &&
                !Thread.currentThread().isInterrupted &&
                System.nanoTime() < deadline &&
                packets < 256 &&
                seen.size < 64
            ) {
                // One byte over the parser's 32768 limit, so an oversized datagram truncated to
                // this buffer is rejected.
                val packet = DatagramPacket(ByteArray(32 * 1024 + 1), 32 * 1024 + 1)
                try { active.receive(packet) } catch (_: SocketTimeoutException) { continue }
                packets++
                val sender = (packet.address as? Inet4Address) ?: continue
                // Infix and binds tighter than !=, so both sides are masked before the comparison.
                if (sender.ipv4Value() and mask != local.ipv4Value() and mask) continue
                val device = dahuaDiscoveryReply(packet.data.copyOf(packet.length), sender) ?: continue
                if (cancelled) break
                if (seen.add(device.host)) found(device)
            }
        } catch (e: SocketException) {
            // Closing from cancel makes receive throw, and that exception is swallowed only when
            // cancelled or interrupted.
            if (!cancelled && !Thread.currentThread().isInterrupted) throw e
        } finally {
            active.close()
            // Cleared only if no later search has replaced it.
            if (socket === active) socket = null
        }
    }

    private fun Inet4Address.ipv4Value(): Int = ByteBuffer.wrap(address).int
}
