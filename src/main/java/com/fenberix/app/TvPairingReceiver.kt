/*
 * Receives one configuration payload from a TV over TLS, using a self-signed ECDSA certificate and
 * a 32-byte random secret made at construction, and publishes both through ticket as a SHA-256
 * certificate pin and a base64url secret. start arms an expiry timer and makes up to eight accept
 * attempts on one executor thread; each peer must send the magic int, the exact secret, a length
 * and a payload that ConfigurationTransfer.decode accepts, and is then answered with the magic
 * int. The first accepted payload closes the receiver and goes to onReceived; the timer or eight
 * failed attempts close it and call onExpired. close is the shared end state that all three paths
 * reach.
 */
package com.fenberix.app

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket

import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import okio.ByteString.Companion.toByteString

/** Waits for one TV pairing transfer on a private or loopback address. */
class TvPairingReceiver(
    address: InetAddress,
    private val onReceived: (ByteArray) -> Unit,
    private val onExpired: () -> Unit,
    lifetimeMs: Long = 120_000L
) : AutoCloseable {
    /**
     * The bound address goes into the subject alternative names, and the ticket's pin is the
     * SHA-256 of this certificate's DER encoding.
     */
    private val certificate = HeldCertificate.Builder().ecdsa256().commonName("Fenberix TV")
        .addSubjectAlternativeName(address.hostAddress!!).build()
    private val credentials = HandshakeCertificates.Builder().heldCertificate(certificate).build()
    /**
     * Port 0 lets the system pick a free port, which the ticket reports through localPort; the
     * backlog is 1.
     */
    private val server = credentials.sslContext().serverSocketFactory
        .createServerSocket(0, 1, address) as SSLServerSocket
    private val executor = Executors.newSingleThreadExecutor()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private val secret = ByteArray(32).also(SecureRandom()::nextBytes)
    /**
     * Both flags are volatile because the timer thread, the accept thread and the caller of close
     * all read or write them.
     */
    @Volatile private var closed = false
    @Volatile private var activeSocket: Socket? = null

    val ticket = TvPairingTicket(
        host = address.hostAddress!!,
        port = server.localPort,
        pin = certificate.certificate.encoded.toByteString().sha256().hex(),
        secret = secret.toByteString().base64Url()
    )

    init {
        // Only site-local or loopback addresses are accepted.
        require(address.isSiteLocalAddress || address.isLoopbackAddress)
        require(lifetimeMs in 100L..120_000L)
        // Only TLS 1.3 and 1.2 stay enabled, in whatever subset the platform supports.
        server.enabledProtocols = server.supportedProtocols.filter { it in setOf("TLSv1.3", "TLSv1.2") }.toTypedArray()
    }

    private val lifetime = lifetimeMs

    fun start() {
        // The timer acts only if nothing closed the receiver first, so a successful transfer does
        // not also report expiry.
        timer.schedule({
            if (!closed) {
                close()
                onExpired()
            }
        }, lifetime, TimeUnit.MILLISECONDS)
        executor.execute {
            // A bad magic, wrong secret, bad length, rejected payload, timeout or closed socket
            // ends that attempt through runCatching, and the next accept follows.
            repeat(8) {
                if (closed) return@execute
                val received = runCatching {
                    (server.accept() as SSLSocket).also { activeSocket = it }.use { socket ->
                        socket.soTimeout = 8_000
                        socket.startHandshake()
                        val input = DataInputStream(socket.getInputStream())
                        val magic = input.readInt()
                        require(magic == MAGIC)
                        val receivedSecret = ByteArray(32).also(input::readFully)
                        // isEqual compares the secrets without returning early at the first
                        // differing byte.
                        require(MessageDigest.isEqual(secret, receivedSecret)).also { receivedSecret.fill(0) }
                        val length = input.readInt()
                        require(length in 2..ConfigurationTransfer.MAX_BYTES)
                        val encoded = ByteArray(length).also(input::readFully)
                        try {
                            // decode only validates here; its result is dropped, and the raw bytes
                            // are what reaches onReceived.
                            ConfigurationTransfer.decode(encoded)
                        } catch (e: Exception) {
                            encoded.fill(0)
                            throw e
                        }
                        try {
                            DataOutputStream(socket.getOutputStream()).apply {
                                writeInt(MAGIC)
                                flush()
                            }
                        } catch (e: Exception) {
                            encoded.fill(0)
                            throw e
                        }
                        encoded
                    }
                }
                activeSocket = null
                // If the timer closed the receiver during the transfer, the payload is wiped at
                // the end of the loop body instead of being delivered.
                if (received.isSuccess && !closed) {
                    val encoded = received.getOrThrow()
                    // Closing before the callback shuts both sockets, wipes the secret and stops
                    // the timer, so a late expiry cannot follow the delivery.
                    close()
                    onReceived(encoded)
                    return@execute
                }
                received.getOrNull()?.fill(0)
            }
            if (!closed) {
                close()
                onExpired()
            }
        }
    }

    /**
     * closed is set first so the accept loop stops; closing the active and server sockets makes a
     * blocked read or accept throw, which ends the current attempt.
     */
    override fun close() {
        closed = true
        activeSocket?.runCatching(Socket::close)
        server.runCatching(ServerSocket::close)
        secret.fill(0)
        timer.shutdownNow()
        executor.shutdownNow()
    }

    companion object {
        /**
         * The peer sends this value first and receives it back as the acknowledgement.
         */
        const val MAGIC = 1129141249
    }
}
