package com.fenberix.app

import java.net.URI

// Validates a camera endpoint and normalizes it to scheme://host[:port] without a trailing slash.
fun reolinkEndpoint(value: String): String {
    // Checked before trimming, so surrounding spaces count toward the 2048 limit.
    require(value.length in 1..2048 && value.none(Char::isISOControl))
    val raw = value.trim()
    val parsed = URI.create(if ("://" in raw) raw else "https://$raw")
    require(parsed.scheme in setOf("http", "https") && !parsed.host.isNullOrBlank())
    require(parsed.rawUserInfo == null && parsed.rawQuery == null && parsed.fragment == null)
    require(parsed.path.orEmpty() in setOf("", "/") && parsed.port in -1..65535 && parsed.port != 0)
    return parsed.toASCIIString().trimEnd('/')
}

fun isReolinkCamera(camera: IpCamera): Boolean =
    camera.id.startsWith("reolink-") && Regex("/Preview_[0-9]{2,3}_(main|sub)")
        .matches(URI(camera.url).path.orEmpty())

fun reolinkStream(camera: IpCamera, stream: String?): IpCamera {
    if (!isReolinkCamera(camera) || stream == null) return camera
    require(stream in setOf("main", "sub"))
    // Swaps the suffix after the last underscore: "Preview_01_main" becomes "Preview_01_sub".
    return IpCamera(
        camera.id,
        camera.name,
        camera.url.substringBeforeLast('_') + "_$stream",
        camera.username,
        camera.password,
        camera.reolink
    )
}
