package com.fenberix.app

import okhttp3.HttpUrl.Companion.toHttpUrl

data class FrigateServer(
    val id: String,
    val name: String,
    val baseUrl: String,
    val username: String,
    val token: String,
    val legacy: Boolean = false,
    val localRoute: LocalServerRoute? = null,
    val password: String = ""
) {
    fun qualify(value: String): String = if (legacy) value else "@$id:$value"
    override fun toString(): String = "FrigateServer($id, [redacted])"
}

/**
 * The normalised base URL of a Frigate server: a bare host is read as http, user info, query and
 * fragment are refused, and a trailing slash is dropped, so "$baseUrl/api/..." works. A path is
 * kept for servers behind a reverse proxy.
 */
fun frigateServerUrl(value: String): String {
    val clean = value.trim()
    require(clean.length in 1..4096 && clean.none(Char::isISOControl))
    val url = (if ("://" in clean) clean else "http://$clean").toHttpUrl()
    require(url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null)
    return url.toString().trimEnd('/')
}
