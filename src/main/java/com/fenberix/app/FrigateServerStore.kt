package com.fenberix.app

import android.content.Context
import java.util.UUID

/**
 * Frigate servers. A stored TV configuration (TvProviderStorage) holds them when present;
 * otherwise they live in "frigate-servers.enc", a TvConfiguration holding only the servers, as
 * IpCameraStore does for IP cameras.
 */
class FrigateServerStore(private val context: Context) {
    private val store = TvConfigurationStore(context, "frigate-servers.enc")

    fun load(): List<FrigateServer> = synchronized(ConfigurationAccess.monitor) {
        TvProviderStorage.read(context)?.frigate ?: store.load()?.frigate ?: emptyList()
    }

    /**
     * Replaces the server with the same id in place, or appends a new one.
     */
    fun upsert(server: FrigateServer) = synchronized(ConfigurationAccess.monitor) {
        val servers = load()
        write(
            if (servers.any { it.id == server.id }) servers.map { if (it.id == server.id) server else it }
            else servers + server,
        )
    }

    fun remove(id: String) = synchronized(ConfigurationAccess.monitor) {
        write(load().filterNot { it.id == id })
    }

    /**
     * Stores a renewed session token, but only while the stored server is still exactly the one
     * the token was obtained for; otherwise nothing is written and false is returned.
     */
    fun renew(expected: FrigateServer, token: String): Boolean = synchronized(ConfigurationAccess.monitor) {
        val servers = load()
        if (servers.count { it == expected } != 1) return false
        write(servers.map { if (it == expected) it.copy(token = token) else it })
        true
    }

    private fun write(servers: List<FrigateServer>) {
        // Camera selections are keyed by base URL, and a configuration whose selection names a
        // server it no longer has does not decode, so those entries go with their server.
        if (!TvProviderStorage.update(context) { config ->
                config.copy(
                    frigate = servers,
                    selection = config.selection.filterKeys { url -> servers.any { it.baseUrl == url } },
                )
            }
        ) store.save(TvConfiguration(servers, emptyList(), null, emptyList(), emptySet()))
    }

    companion object {
        fun newId(): String = UUID.randomUUID().toString()
    }
}
