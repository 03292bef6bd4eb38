/*
 * Finds pairing services on the local network by UDP broadcast and then claims one over HTTP.
 * discover sends a JSON probe carrying a random nonce and keeps replies that echo it, and claim
 * fetches an offer, posts a proof from ScryptedPairingCrypto and decrypts the answer. The live
 * socket and HTTP client sit in volatile fields so close, called from another thread, can close
 * the socket and cancel calls, and each stage rechecks closed.
 */
package com.fenberix.app

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URI
import java.security.SecureRandom
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class ScryptedPairingClient(
    private val clientFactory: (ScryptedPairingDescriptor) -> OkHttpClient = { scryptedPinnedClient(it.endpoint, it.pin) },
) : Closeable {
    @Volatile private var closed = false
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var http: OkHttpClient? = null

    fun discover(
        extraHosts: List<String> = emptyList(),
        localAddress: Inet4Address? = null,
        bindNetwork: (DatagramSocket) -> Unit = {},
    ): List<ScryptedPairingDescriptor> {
        check(!closed)
        // Sixteen random bytes hex-encoded to 32 characters, and replies that do not echo them are
        // dropped.
        val nonce = ByteArray(16).also(SecureRandom()::nextBytes).toByteString().hex()
        val ask = JSONObject().put("v", 1).put("service", "fenberix-scrypted").put("nonce", nonce)
            .toString().toByteArray(Charsets.UTF_8)
        val targets = linkedSetOf<InetAddress>(InetAddress.getByName("255.255.255.255"))
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().forEach { nic ->
            val matchingAddress = localAddress?.let { address -> nic.inetAddresses.toList().any { it == address } } != false
            // isUp and isLoopback can throw, and a failure counts as an unusable interface.
            if (matchingAddress && runCatching { nic.isUp && !nic.isLoopback }.getOrDefault(false))
                nic.interfaceAddresses.forEach { address -> address.broadcast?.let(targets::add) }
        }
        targets += extraHosts.filter { TvPairingTicket.privateIpv4(it) }.take(8).map(InetAddress::getByName)
        val found = linkedMapOf<String, ScryptedPairingDescriptor>()
        DatagramSocket(null).use { udp ->
            bindNetwork(udp)
            // The socket is published before the closed check below, so a concurrent close either
            // finds it to close or is caught by that check.
            udp.bind(InetSocketAddress(localAddress, 0)); socket = udp; udp.broadcast = true; udp.soTimeout = 500
            if (closed) throw IOException("Pairing cancelled")
            // At most 12 targets get the probe on port 10447, and send failures are ignored.
            targets.take(12).forEach { target -> runCatching { udp.send(DatagramPacket(ask, ask.size, target, 10447)) } }
            val deadline = System.nanoTime() + 4_000_000_000L
            var answers = 0
            // Ends after 4 seconds, 8 descriptors or 64 packets; the 500 ms receive timeout makes
            // closed and the deadline be rechecked often.
            while (!closed && System.nanoTime() < deadline && found.size < 8 && answers < 64) {
                // One byte above the 2048 limit, so an oversized datagram shows a length of 2049
                // and is dropped.
                val reply = DatagramPacket(ByteArray(2049), 2049)
                try { udp.receive(reply) } catch (e: SocketTimeoutException) { continue }
                answers += 1
                if (reply.length > 2048 || !TvPairingTicket.privateIpv4(reply.address.hostAddress.orEmpty())) continue
                // A reply must echo the nonce and name its own sender as the endpoint host.
                runCatching {
                    val json = JSONObject(String(reply.data, 0, reply.length, Charsets.UTF_8))
                    require(json.getInt("v") == 1 && json.getString("service") == "fenberix-scrypted" && json.getString("nonce") == nonce)
                    val descriptor = ScryptedPairingDescriptor(json.getString("endpoint"), json.getString("pin"), json.getString("id"))
                    // The endpoint's host must equal the sender's address, and any failed check is
                    // swallowed by runCatching.
                    require(URI(descriptor.endpoint).host == reply.address.hostAddress)
                    // Keyed by endpoint plus id, so a repeated reply replaces the earlier entry.
                    found[descriptor.endpoint + descriptor.id] = descriptor
                }
            }
            socket = null
            return found.values.toList()
        }
    }

    fun claim(ticket: ScryptedPairingTicket): ScryptedConnection {
        check(!closed)
        val descriptor = ticket.descriptor
        // Connections left by a client from an earlier claim are evicted first.
        http?.connectionPool?.evictAll()
        val client = clientFactory(descriptor).also { http = it }
        // close may have run before http was assigned, so its cancellation is repeated here.
        if (closed) { client.dispatcher.cancelAll(); throw IOException("Pairing cancelled") }
        val offer = read(client, Request.Builder().url(descriptor.endpoint + "/pairing/v1/offer?id=" + descriptor.id).build())
        ScryptedPairingCrypto(descriptor, ticket.code, offer).use { crypto ->
            check(!closed)
            val body = JSONObject().put("id", descriptor.id).put("proof", crypto.proof()).toString().toRequestBody("application/json".toMediaType())
            return crypto.decrypt(read(client, Request.Builder().url(descriptor.endpoint + "/pairing/v1/claim").post(body).build())).also { check(!closed) }
        }
    }

    // closed is set first so running loops and checks stop, then the socket and calls are torn
    // down.
    override fun close() { closed = true; socket?.close(); http?.dispatcher?.cancelAll(); http?.connectionPool?.evictAll() }
    override fun toString() = "ScryptedPairingClient([redacted])"

    private fun read(client: OkHttpClient, request: Request): JSONObject {
        check(!closed)
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Invitation expired or unavailable")
            val body = response.body ?: throw IOException("Missing invitation")
            // An unknown length reports -1 and passes, so the loop below enforces the 8192-byte
            // cap while reading.
            require(body.contentLength() <= 8192)
            val bytes = body.byteStream().use { stream ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(1024)
                while (true) {
                    val read = stream.read(buffer); if (read < 0) break
                    // Fails as soon as the total would pass 8192 bytes, before writing the chunk.
                    require(output.size() + read <= 8192); output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            return JSONObject(String(bytes, Charsets.UTF_8))
        }
    }
}
