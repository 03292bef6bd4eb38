/*
 * Loads a device snapshot and saves a selected id set, returning a save status; closeable.
 */
package com.fenberix.app

import java.io.Closeable

internal interface MaisonHaDevicesBackend : Closeable {
    fun load(): MaisonHaDevicesSnapshot

    fun save(
        snapshot: MaisonHaDevicesSnapshot,
        selected: Set<String>,
        allowed: () -> Boolean,
    ): MaisonHaSaveStatus
}
