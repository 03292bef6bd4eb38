/*
 * Validates a refreshed token set on construction, so no instance holds a malformed secret,
 * capability or out-of-range expiry.
 */
package com.fenberix.app

class CloudMaisonCredentials(
    val accessToken: String,
    val refreshToken: String,
    val brokerCapability: String,
    val expiresAt: Long,
) {
    init {
        require(
            cloudMaisonWireSecret(accessToken) &&
                cloudMaisonWireSecret(refreshToken) &&
                cloudMaisonCapability(brokerCapability) &&
                expiresAt in 0 until MAX_EXPIRES_AT
        ) { "Invalid Maison credentials" }
    }

    /**
     * Keeps tokens out of logs and string formatting.
     */
    override fun toString() = "CloudMaisonCredentials(redacted)"

    private companion object {
        const val MAX_EXPIRES_AT = 253_402_300_800L
    }
}
