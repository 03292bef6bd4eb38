/*
 * Turns a pairing string into a validated ticket in one of two formats, chosen by prefix: a direct
 * ticket carrying the bridge's full profile, or a relay ticket naming a relay, bridge id and code.
 * In both formats the body is unpadded base64url JSON with an exact key set. The init block
 * re-checks every field, so tickets built without parse are validated too.
 */
package com.fenberix.app

import okio.ByteString.Companion.decodeBase64

class BridgePairingTicket(
    val relay: String,
    val bridgeId: String,
    val code: String,
    val direct: BridgeDirectProfile? = null,
) {
    init {
        // The relay must already be in the form bridgeOrigin returns; relay tickets pass it
        // through bridgeOrigin first, while direct tickets use localOrigin unchanged.
        require(relay == bridgeOrigin(relay))
        require(bridgeIdPattern.matches(bridgeId))
        // The result is discarded, so only a throw from bridgeSecret rejects the code.
        bridgeSecret(code)
        require(
            direct == null ||
                direct.bridgeId == bridgeId && direct.localOrigin == relay,
        )
    }

    /**
     * Keeps the code and origins out of logs and exception messages.
     */
    override fun toString(): String = "BridgePairingTicket([redacted])"

    companion object {
        // Direct tickets carry the bridge's full profile; relay tickets only name the relay.
        fun parse(value: String): BridgePairingTicket {
            if (value.startsWith("FENBERIX-HA:1:")) {
                // Direct tickets may be up to 8192 characters, while relay tickets are capped much
                // lower below.
                require(value.length <= 8 * 1024)
                val body = value.removePrefix("FENBERIX-HA:1:")
                require(Regex("[A-Za-z0-9_-]+").matches(body))
                val bytes = requireNotNull(body.decodeBase64())
                // Re-encoding rejects non-canonical bodies whose unused trailing bits decode to
                // the same bytes.
                require(bytes.base64Url().trimEnd('=') == body)
                val payload = bridgeJson(bytes.toByteArray())
                // Any missing or extra key fails.
                require(payload.keys().asSequence().toSet() == setOf("version", "bridgeId", "code", "localOrigin", "externalOrigin", "certificate", "sha256"))
                require(payload.get("version") == 1)
                val direct = BridgeDirectProfile(
                    payload.bridgeString("bridgeId"),
                    payload.bridgeString("localOrigin"),
                    payload.bridgeString("externalOrigin"),
                    payload.bridgeString("certificate"),
                    payload.bridgeString("sha256"),
                )
                return BridgePairingTicket(
                    direct.localOrigin,
                    direct.bridgeId,
                    payload.bridgeString("code"),
                    direct,
                )
            }
            require(value.length in 1..2047 && value.startsWith("FENBERIX-BRIDGE:1:"))
            val body = value.removePrefix("FENBERIX-BRIDGE:1:")
            require(Regex("[A-Za-z0-9_-]+").matches(body))
            val bytes = requireNotNull(body.decodeBase64())
            require(bytes.size <= 1536 && bytes.base64Url().trimEnd('=') == body)
            val payload = bridgeJson(bytes.toByteArray())
            require(payload.keys().asSequence().toSet() == setOf("relay", "bridgeId", "code"))
            return BridgePairingTicket(
                bridgeOrigin(payload.bridgeString("relay")),
                payload.bridgeString("bridgeId"),
                payload.bridgeString("code"),
            )
        }
    }
}
