package com.fenberix.app

import android.content.Context

/**
 * The Home Assistant connection. A stored TV configuration (TvProviderStorage) holds it when
 * present; otherwise it lives in "home-assistant.enc", a TvConfiguration holding only it.
 */
internal class HomeAssistantStore(private val context: Context) {
    private val store = TvConfigurationStore(context, "home-assistant.enc")

    fun load(): HomeAssistantConnection? = synchronized(ConfigurationAccess.monitor) {
        TvProviderStorage.read(context)?.let { return it.ha }
        store.load()?.ha
    }

    /**
     * Null removes the connection.
     */
    fun save(connection: HomeAssistantConnection?) = synchronized(ConfigurationAccess.monitor) {
        if (!TvProviderStorage.update(context) { it.copy(ha = connection) }) {
            store.save(TvConfiguration(emptyList(), emptyList(), connection, emptyList(), emptySet()))
        }
    }
}
