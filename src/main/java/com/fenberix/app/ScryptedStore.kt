package com.fenberix.app

import android.content.Context

/**
 * The Scrypted connection. A stored TV configuration holds it only once it carries the companion
 * providers (TvConfiguration.includesCompanionProviders, as TvConfiguration.fromPhone reads it);
 * otherwise it lives in "scrypted.enc", a TvConfiguration holding only it.
 */
internal class ScryptedStore(private val context: Context) {
    private val store = TvConfigurationStore(context, "scrypted.enc")

    fun load(): ScryptedConnection? = synchronized(ConfigurationAccess.monitor) {
        TvProviderStorage.read(context)?.takeIf { it.includesCompanionProviders }?.let { return it.scrypted }
        store.load()?.scrypted
    }

    /**
     * Null removes the connection. A stored TV configuration that does not carry the companion
     * providers yet takes Shinobi along from its own store, so that neither is lost once it does.
     */
    fun save(connection: ScryptedConnection?) = synchronized(ConfigurationAccess.monitor) {
        if (!TvProviderStorage.update(context) {
                if (it.includesCompanionProviders) it.copy(scrypted = connection)
                else it.copy(scrypted = connection, shinobi = ShinobiStore(context).load(), includesCompanionProviders = true)
            }
        ) store.save(TvConfiguration(emptyList(), emptyList(), null, emptyList(), emptySet(), scrypted = connection))
    }
}
