/*
 * Holds a Scrypted endpoint, token, pin and camera list, and init rejects any value not already in
 * the normalized form the helper functions produce.
 */
package com.fenberix.app

import okhttp3.HttpUrl.Companion.toHttpUrl

class ScryptedConnection internal constructor(
    val endpoint: String,
    val token: String,
    val certificatePin: String,
    val cameras: List<ScryptedCamera>,
) {
    init {
        require(endpoint == scryptedEndpoint(endpoint))
        // Tokens must be 32 to 512 printable ASCII characters with no spaces.
        require(token.length in 32..512 && token.all { it.code in 0x21..0x7e })
        require(certificatePin == scryptedCertificatePin(certificatePin))
        require(certificatePin.isEmpty() || endpoint.toHttpUrl().isHttps)
        require(cameras.size <= 200)
        require(cameras.map(ScryptedCamera::id).distinct().size == cameras.size)
    }

    override fun toString(): String = "ScryptedConnection([redacted])"
}
