/*
 * Pairs a local server URL with either an IPv4 CIDR or the "auto-ha" mode, and checks that pairing
 * in validate, which decode also calls. matches tests the device's addresses against the CIDR, or
 * against the private ranges in auto-ha mode. rewrite moves a URL under a public base onto the
 * local URL and canonical maps it back, so callers should pass both the same base.
 */
package com.fenberix.app

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

data class LocalServerRoute(val localUrl: String, val networkCidr: String) {
    fun validate(): LocalServerRoute {
        // Caps input sizes before parsing; toHttpUrl throws IllegalArgumentException on a
        // malformed URL, so every rejection here is an exception rather than a false result.
        require(localUrl.length <= 4096 && networkCidr.length <= 32)
        val url = localUrl.toHttpUrl()
        // In auto-ha mode the host need only be localhost, a .local name, or a private or 127.x
        // IPv4 address, and no CIDR is parsed.
        if (networkCidr == "auto-ha") {
            require(
                automaticHaHost(url.host) &&
                    url.username.isEmpty() && url.password.isEmpty() &&
                    url.query == null && url.fragment == null
            )
            return this
        }
        val parts = networkCidr.split('/')
        require(parts.size == 2)
        val prefix = parts[1].toInt()
        require(prefix in 8..30)
        val network = ipv4(parts[0]) ?: error("Invalid network")
        require(privateIp(network) && url.username.isEmpty() && url.password.isEmpty() &&
            url.query == null && url.fragment == null)
        val host = ipv4(url.host) ?: error("Local address must be private IPv4")
        require(privateIp(host) && contains(host) && (network and mask(prefix)) == network)
        return this
    }

    fun matches(addresses: List<String>): Boolean = addresses.any {
        ipv4(it)?.let { host ->
            if (networkCidr == "auto-ha") privateIp(host) else contains(host)
        } == true
    }

    /**
     * Re-parses the CIDR leniently and answers false on any malformed part, so matches never
     * throws even for a route that was never validated.
     */
    private fun contains(address: Long): Boolean {
        val parts = networkCidr.split('/')
        if (parts.size != 2) return false
        val network = ipv4(parts[0]) ?: return false
        val prefix = parts[1].toIntOrNull() ?: return false
        if (prefix !in 8..30) return false
        return (address and mask(prefix)) == (network and mask(prefix))
    }

    fun rewrite(base: HttpUrl, url: HttpUrl): HttpUrl {
        val prefix = base.encodedPath.trimEnd('/')
        require(url.scheme == base.scheme && url.host == base.host &&
            url.port == base.port && (url.encodedPath == prefix ||
            url.encodedPath.startsWith("$prefix/")))
        val route = localUrl.toHttpUrl()
        return url.newBuilder().scheme(route.scheme).host(route.host).port(route.port)
            .encodedPath(route.encodedPath.trimEnd('/') + url.encodedPath.removePrefix(prefix))
            .build()
    }

    /**
     * Inverse of rewrite, except that a url not under the local route is returned unchanged
     * instead of throwing.
     */
    fun canonical(base: HttpUrl, url: HttpUrl): HttpUrl {
        val route = localUrl.toHttpUrl()
        val prefix = route.encodedPath.trimEnd('/')
        if (url.scheme != route.scheme || url.host != route.host ||
            url.port != route.port || (url.encodedPath != prefix &&
            !url.encodedPath.startsWith("$prefix/"))) return url
        return url.newBuilder().scheme(base.scheme).host(base.host).port(base.port)
            .encodedPath(base.encodedPath.trimEnd('/') + url.encodedPath.removePrefix(prefix))
            .build()
    }

    fun json(): JSONObject = JSONObject().put("url", localUrl).put("network", networkCidr)

    companion object {
        fun decode(value: JSONObject?): LocalServerRoute? = value?.let {
            LocalServerRoute(it.getString("url"), it.getString("network")).validate()
        }
        fun ipv4(value: String): Long? {
            val parts = value.split('.')
            if (parts.size != 4) return null
            var result = 0L
            for (part in parts) {
                if (part.isEmpty() || part.length > 3 || !part.all(Char::isDigit)) return null
                if (part.length > 1 && part.startsWith('0')) return null
                val number = part.toIntOrNull() ?: return null
                if (number !in 0..255) return null
                result = (result shl 8) or number.toLong()
            }
            return result
        }
        // Prefix 24 gives 0xFFFFFF00; the final and drops bits shifted above 32.
        private fun mask(prefix: Int): Long =
            (0xffff_ffffL shl (32 - prefix)) and 0xffff_ffffL
        // 10.0.0.0/8, 172.16.0.0/12 and 192.168.0.0/16
        private fun privateIp(ip: Long): Boolean =
            ip ushr 24 == 10L || ip ushr 20 == 0xac1L || ip ushr 16 == 0xc0a8L
        internal fun automaticHaHost(host: String): Boolean {
            if (host == "localhost" || host.endsWith(".local")) return true
            val address = ipv4(host)
            return address != null && (privateIp(address) || address ushr 24 == 127L)
        }
    }
}
