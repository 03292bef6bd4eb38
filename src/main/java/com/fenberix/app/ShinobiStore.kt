package com.fenberix.app

import android.content.Context

/**
 * The Shinobi connection. A stored TV configuration holds it only once it carries the companion
 * providers (TvConfiguration.includesCompanionProviders, as TvConfiguration.fromPhone reads it);
 * otherwise it lives in "shinobi.enc", a TvConfiguration holding only it.
 */
class ShinobiStore(private val context: Context) {
    private val store = TvConfigurationStore(context, "shinobi.enc")

    fun load(): ShinobiConnection? = synchronized(ConfigurationAccess.monitor) {
        TvProviderStorage.read(context)?.takeIf { it.includesCompanionProviders }?.let { return it.shinobi }
        store.load()?.shinobi
    }

    /**
     * Null removes the connection. A stored TV configuration that does not carry the companion
     * providers yet takes Scrypted along from its own store, so that neither is lost once it does.
     */
    fun save(connection: ShinobiConnection?) = synchronized(ConfigurationAccess.monitor) {
        if (!TvProviderStorage.update(context) {
                if (it.includesCompanionProviders) it.copy(shinobi = connection)
                else it.copy(shinobi = connection, scrypted = ScryptedStore(context).load(), includesCompanionProviders = true)
            }
        ) store.save(TvConfiguration(emptyList(), emptyList(), null, emptyList(), emptySet(), shinobi = connection))
    }
}
