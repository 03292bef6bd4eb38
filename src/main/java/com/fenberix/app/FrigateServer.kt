package com.fenberix.app

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * A Frigate server's base URL as it is saved and compared: typed input normalised like any base
 * URL, without a trailing slash. Throws when it is no http(s) URL with a host, or carries
 * credentials, a query or a fragment.
 */
internal fun frigateServerUrl(value: String): String {
    val url = normalizeBaseUrl(value).toHttpUrl()
    require(url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null)
    return url.toString().trimEnd('/')
}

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
