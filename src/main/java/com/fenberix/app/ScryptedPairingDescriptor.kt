/*
 * Validates a pairing target: an HTTPS bridge URL on a private IPv4 host at a fixed path, plus a
 * pin and id in fixed-length lowercase hex.
 */
package com.fenberix.app

import java.net.URI

class ScryptedPairingDescriptor(
    val endpoint: String,
    val pin: String,
    val id: String,
) {
    init {
        val uri = URI(endpoint)
        require(endpoint == scryptedEndpoint(endpoint) && uri.scheme == "https")
        require(TvPairingTicket.privateIpv4(uri.host.orEmpty()))
        // A port of -1 means the URI names no explicit port.
        require(uri.port == -1 || uri.port in 1024..65535)
        require(uri.rawPath == "/endpoint/@fenberix/scrypted-bridge/public")
        require(pin.matches(Regex("[a-f0-9]{64}")) && id.matches(Regex("[a-f0-9]{32}")))
    }

    override fun toString(): String = "ScryptedPairingDescriptor([redacted])"
}
