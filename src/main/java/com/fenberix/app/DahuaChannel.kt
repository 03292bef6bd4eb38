package com.fenberix.app

import java.net.URI

/**
 * The Dahua device and channel behind an IP camera. timeZone is a zone ID that overrides the one
 * used to read the device's recording times (DahuaHistoryClient), or null.
 */
data class DahuaChannel(val endpoint: String, val channel: Int, val timeZone: String? = null) {
    init {
        // As for ReolinkChannel and DahuaClip: the endpoint must already be in dahuaEndpoint form
        // and the channel 0 to 199.
        require(endpoint == dahuaEndpoint(endpoint) && channel in 0..<200)
    }
}

/**
 * The origin of a Dahua device, in the same form as reolinkEndpoint: a bare host is read as
 * https, and no path, query or user info is allowed.
 */
fun dahuaEndpoint(value: String): String {
    require(value.length in 1..2048 && value.none(Char::isISOControl))
    val raw = value.trim()
    val parsed = URI.create(if ("://" in raw) raw else "https://$raw")
    require(parsed.scheme in setOf("http", "https") && !parsed.host.isNullOrBlank())
    require(parsed.rawUserInfo == null && parsed.rawQuery == null && parsed.fragment == null)
    require(parsed.path.orEmpty() in setOf("", "/") && parsed.port in -1..65535 && parsed.port != 0)
    return parsed.toASCIIString().trimEnd('/')
}
