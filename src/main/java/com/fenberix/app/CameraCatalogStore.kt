/*
 * Stores the camera catalog as one encoded string in private SharedPreferences. update rewrites it
 * under the same monitor that load takes, so a change is read and written in one step.
 */
package com.fenberix.app

import android.content.Context
import android.content.SharedPreferences

internal class CameraCatalogStore(
    context: Context,
    preferenceName: String = "camera-catalog"
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)

    fun load(): CameraCatalog = synchronized(ConfigurationAccess.monitor) {
        prefs.getString("catalog", null)?.let { encoded -> CameraCatalog.decode(encoded) } ?: CameraCatalog()
    }

    fun update(change: (CameraCatalog) -> CameraCatalog): CameraCatalog = synchronized(LOCK) {
        // check throws if commit returns false. The sheet's commit shows that as an error.
        change(load()).also { check(prefs.edit().putString("catalog", it.encode()).commit()) }
    }

    companion object {
        private val LOCK = ConfigurationAccess.monitor
    }
}
