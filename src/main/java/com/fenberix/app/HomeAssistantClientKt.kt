/*
 * Shared helpers map an HTTP status to an exception type, validate camera entity ids and normalize
 * a server URL, allowing plain HTTP only for loopback, link-local, private or .local hosts.
 */
@file:JvmName("HomeAssistantClientKt")

package com.fenberix.app

import okhttp3.HttpUrl.Companion.toHttpUrl
import java.io.IOException

internal fun homeAssistantHttpError(code: Int): IOException =
    if (code == 401) HomeAssistantAuthException(code) else HomeAssistantHttpException(code)

fun validHomeAssistantCamera(entity: String): Boolean =
    entity.length <= 255 && entity.matches(Regex("""camera\.[a-z0-9_]+"""))

fun homeAssistantBaseUrl(value: String): String {
    require(value.length <= 2048)
    val url = value.trim().toHttpUrl()
    require(url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null)
    val host = url.host
    val parts = host.split('.').mapNotNull { it.toIntOrNull() }.filter { it in 0..255 }
    // HttpUrl reports IPv6 hosts without brackets, so ::1 and the fc, fd and fe80 prefixes match
    // directly.
    val privateHost = host == "localhost" || host == "::1" ||
        host.startsWith("fc", true) && host.contains(':') ||
        host.startsWith("fd", true) && host.contains(':') ||
        host.startsWith("fe80:", true) ||
        host.endsWith(".local") ||
        host.split('.').size == 4 && parts.size == 4 && (
            parts[0] == 10 ||
                parts[0] == 127 ||
                parts[0] == 192 && parts[1] == 168 ||
                parts[0] == 172 && parts[1] in 16..31 ||
                parts[0] == 169 && parts[1] == 254
            )
    require(url.isHttps || privateHost)
    return url.toString().trimEnd('/')
}
