/*
 * Keeps the duplicate state as one encoded string in private preferences, reading and writing
 * under ConfigurationAccess.monitor. Saving is compare-and-set: it writes only when the stored
 * state still equals before.
 */
package com.fenberix.app

import android.content.Context

/** Keeps the Maison duplicate state in private shared preferences. */
class MaisonDuplicateStore(context: Context) {
    private val prefs = context.getSharedPreferences("fenberix-ha-dashboard", Context.MODE_PRIVATE)

    fun load(): MaisonDuplicateState = synchronized(ConfigurationAccess.monitor) {
        // No stored value gives an empty state; an undecodable one throws.
        val encoded = prefs.getString(KEY, null) ?: return MaisonDuplicateState()
        requireNotNull(MaisonDuplicateState.decode(encoded)) { "Invalid Maison duplicate preference" }
    }

    fun save(before: MaisonDuplicateState, after: MaisonDuplicateState): Boolean =
        synchronized(ConfigurationAccess.monitor) {
            try {
                if (load() != before) return false
                val encoded = after.encode()
                // Over 131072 characters, or any exception, returns false instead of writing.
                require(encoded.length <= 128 * 1024)
                prefs.edit().putString(KEY, encoded).commit()
            } catch (_: Exception) {
                false
            }
        }

    companion object {
        const val KEY = "common-duplicates-v1"
    }
}
