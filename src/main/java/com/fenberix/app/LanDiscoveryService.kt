/*
 * Checks hosts, DNS-SD announcements and fetched web pages found on the local network before they
 * are offered as sources. IPv4 strings are parsed into 32-bit values, and the private-range and
 * subnet tests build on them. Announcement TXT records are decoded into attributes, which pick the
 * scheme and path of the suggested endpoint URL. Page HTML is matched on its title plus page
 * markers to name a provider.
 */
package com.fenberix.app

import java.net.URI

/** Decodes up to 32 DNS-SD TXT attributes as UTF-8, skipping oversized keys and missing or oversized values. */
fun lanAnnouncementAttributes(values: Map<String, ByteArray?>): Map<String, String> {
    // LinkedHashMap keeps the announcement's key order, and take(32) caps the work on a flooded
    // record.
    val out = LinkedHashMap<String, String>()
    for ((key, value) in values.entries.take(32)) {
        if (key.length <= 80 && value != null && value.size <= 512) out[key] = String(value, Charsets.UTF_8)
    }
    return out
}

/** Conservative, server-family proof using the service application's own identity metadata. */
fun identifyLanPage(html: String): LanProvider? {
    // Pages over 256 KiB, or without a title of 1 to 160 characters, give null before any provider
    // matching.
    val text = html.takeIf { it.length <= 262_144 } ?: return null
    val title = Regex("""<title\b[^>]*>\s*([^<]{1,160})\s*</title>""", RegexOption.IGNORE_CASE)
        .find(text)?.groupValues?.get(1)?.trim()?.lowercase() ?: return null
    val lower = text.lowercase()
    return when {
        title == "frigate" && "/assets/" in lower -> LanProvider.Frigate
        title.startsWith("shinobi") && "assets/css/login.css" in lower &&
            Regex("""<form\b[^>]*id=['"]login-form['"]""", RegexOption.IGNORE_CASE).containsMatchIn(text) &&
            Regex("""name=['"]mail['"]""", RegexOption.IGNORE_CASE).containsMatchIn(text) &&
            Regex("""name=['"]pass['"]""", RegexOption.IGNORE_CASE).containsMatchIn(text) -> LanProvider.Shinobi
        title == "scrypted" && "/endpoint/@scrypted/core/" in lower -> LanProvider.Scrypted
        title == "home assistant" && "<home-assistant" in lower && "/frontend_" in lower -> LanProvider.HomeAssistant
        title == "reolink" && Regex("""(?:src|href)=['"][^'"]*(?:/js/|/css/)[^'"]*reolink[^'"]*['"]""").containsMatchIn(lower) -> LanProvider.Reolink
        title.startsWith("") && "/web_caps/" in lower -> LanProvider.Dahua
        else -> null
    }
}

fun lanIpv4(host: String): Long? {
    val parts = host.split('.')
    if (parts.size != 4) return null
    var value = 0L
    for (part in parts) {
        val octet = part.toIntOrNull()?.takeIf { it in 0..255 && it.toString() == part } ?: return null
        value = (value shl 8) or octet.toLong()
    }
    return value
}

/**
 * True for 10/8, 127/8, 172.16/12 and 192.168/16; host names and IPv6 always fail because they
 * don't parse.
 */
fun privateLanHost(host: String): Boolean {
    val value = lanIpv4(host) ?: return false
    val first = value shr 24
    val second = (value shr 16) and 0xff
    return first == 10L || first == 127L || (first == 192L && second == 168L) || (first == 172L && second in 16..31)
}

/** Whether a private IPv4 host lies in the same subnet as the given address and prefix length. */
fun discoveryOnSubnet(host: String, address: String, prefix: Int): Boolean {
    if (prefix !in 1..30 || !privateLanHost(host)) return false
    val peer = lanIpv4(host) ?: return false
    val local = lanIpv4(address) ?: return false
    val mask = (1L shl prefix) - 1 shl (32 - prefix) and 0xffffffffL
    return (peer and mask) == (local and mask)
}

/** Builds only the safe server-family endpoint NSD/mDNS is allowed to suggest. */
fun lanAnnouncementEndpoint(type: String, host: String, port: Int, attributes: Map<String, String>): String? {
    if (!privateLanHost(host) || port !in 1..65_535) return null
    // A type such as "_http._tcp.local." becomes "_http._tcp"; unknown types give null.
    val kind = type.trimEnd('.').lowercase().removeSuffix(".local")
    val scheme = when (kind) {
        "_http._tcp" -> "http"
        "_https._tcp" -> "https"
        "_fenberix-bridge._tcp" -> "https"
        "_home-assistant._tcp" -> if (attributes["ssl"] == "true") "https" else "http"
        "_rtsp._tcp" -> "rtsp"
        else -> return null
    }
    val path = (attributes["path"]?.takeIf(String::isNotBlank) ?: "/")
    // The path must be absolute, with no dot segments, query, fragment, backslash or control
    // character, so a TXT record can only name a path on the announced host.
    if (path.length > 512 || !path.startsWith("/") || path.startsWith("//") ||
        path.any(Char::isISOControl) || path.split('/').any { it == ".." || it == "." } ||
        '?' in path || '#' in path || '\\' in path) return null
    // The multi-argument URI constructor quotes illegal characters, and any construction error
    // becomes null.
    return runCatching { URI(scheme, null, host, port, path, null, null).toASCIIString() }.getOrNull()
}
