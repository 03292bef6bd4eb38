/*
 * Holds a direct bridge connection: an id, a private local origin, an optional external origin,
 * and a pinned certificate with its SHA-256 hex. The init block runs every field through the
 * top-level checks, so any instance has passed them. parse reads the six-key JSON that json
 * writes, and the connectivity methods build or check a local-only document from the same values.
 */
package com.fenberix.app

import org.json.JSONArray
import org.json.JSONObject

data class BridgeDirectProfile(
    val bridgeId: String,
    val localOrigin: String,
    val externalOrigin: String,
    val certificate: String,
    val sha256: String
) {
    init {
        // Ids are 1 to 64 letters, digits, underscores or hyphens, so they go into the endpoint
        // path unescaped.
        require(bridgeId.matches(Regex("[A-Za-z0-9_-]{1,64}")))
        bridgeDirectOrigin(localOrigin, true)
        // An empty external origin means none, and externalEndpoint is then empty too.
        if (externalOrigin.isNotEmpty()) bridgeDirectOrigin(externalOrigin, false)
        bridgeDirectCertificate(certificate, sha256)
    }

    val endpoint: String get() = "$localOrigin/v1/bridges/$bridgeId"
    val externalEndpoint: String get() = if (externalOrigin.isEmpty()) "" else
        "$externalOrigin/v1/bridges/$bridgeId"

    /**
     * Returns a fixed string, so logging a profile shows none of its fields.
     */
    override fun toString(): String = "BridgeDirectProfile([redacted])"

    fun json(): JSONObject = JSONObject()
        .put("version", 1)
        .put("bridgeId", bridgeId)
        .put("localOrigin", localOrigin)
        .put("externalOrigin", externalOrigin)
        .put("certificate", certificate)
        .put("sha256", sha256)

    /** Builds a local-only connectivity document for this profile and parses it. */
    fun connectivity(): BridgeConnectivity = BridgeConnectivity.parse(
        JSONObject()
            .put("version", 1)
            .put("relayVideo", false)
            .put("local", JSONObject()
                .put("origins", JSONArray(listOf(localOrigin)))
                .put("certificate", certificate)
                .put("sha256", sha256))
            .put("p2p", JSONObject().put("enabled", false).put("stun", JSONArray()))
    )

    /** Parses a direct connectivity document and checks that it matches this profile. */
    fun validateConnectivity(root: JSONObject): BridgeConnectivity =
        BridgeConnectivity.parseDirect(root).also {
            // The origins must be exactly the single local origin, so an extra or external origin
            // fails.
            require(it.certificate == certificate &&
                it.sha256 == sha256 &&
                it.origins == listOf(localOrigin))
        }

    companion object {
        fun parse(root: JSONObject): BridgeDirectProfile {
            // The key set must match exactly, so a missing or extra key fails.
            require(root.keys().asSequence().toSet() == setOf(
                "version", "bridgeId", "localOrigin", "externalOrigin", "certificate", "sha256"
            ))
            // The stored object is compared with Int 1, so a string "1" fails.
            require(root.get("version") == 1)
            return BridgeDirectProfile(
                root.bridgeString("bridgeId"),
                root.bridgeString("localOrigin"),
                root.bridgeString("externalOrigin"),
                root.bridgeString("certificate"),
                root.bridgeString("sha256")
            )
        }
    }
}
