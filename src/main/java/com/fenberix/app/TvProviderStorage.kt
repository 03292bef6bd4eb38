/*
 * Reads and changes the TV configuration under ConfigurationAccess.monitor; with TV mode on and
 * nothing stored, read yields an empty configuration.
 */
package com.fenberix.app

import android.content.Context

/**
 * Reads and updates the stored TV configuration while holding the shared
 * configuration monitor.
 */
object TvProviderStorage {
    fun read(context: Context): TvConfiguration? = synchronized(ConfigurationAccess.monitor) {
        TvConfigurationStore(context).load()
            ?: if (TelevisionMode.enabled(context)) TvConfiguration(emptyList(), emptyList(), null, emptyList(), emptySet()) else null
    }

    fun update(context: Context, change: (TvConfiguration) -> TvConfiguration) = synchronized(ConfigurationAccess.monitor) {
        // Updates run only when TV mode is on or a configuration is already stored; the nested
        // read re-enters the same monitor.
        if (!TelevisionMode.enabled(context) && read(context) == null) return@synchronized false
        TvConfigurationStore(context).update(change)
        true
    }
}
