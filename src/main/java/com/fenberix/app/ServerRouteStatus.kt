package com.fenberix.app

import java.util.concurrent.ConcurrentHashMap

/**
 * The last route outcome per server base URL and probe path, kept in memory for this process.
 * Each record replaces the previous one.
 */
internal class ServerRouteStatus {
    /**
     * network is the identity of the network the request started on; address is the URL of the
     * route used.
     */
    data class Entry(
        val local: Boolean,
        val success: Boolean,
        val network: String?,
        val address: String,
    )

    private val entries = ConcurrentHashMap<Pair<String, String>, Entry>()

    fun record(
        baseUrl: String,
        path: String,
        usedLocal: Boolean,
        ok: Boolean,
        networkIdentity: String?,
        url: String,
    ) {
        entries[baseUrl to path] = Entry(usedLocal, ok, networkIdentity, url)
    }

    operator fun get(base: String, path: String): Entry? = entries[base to path]

    companion object {
        val shared = ServerRouteStatus()
    }
}
