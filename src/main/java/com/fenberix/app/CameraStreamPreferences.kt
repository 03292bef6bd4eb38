/*
 * Stores which stream was chosen for each camera and purpose, in private shared preferences.
 */
package com.fenberix.app

import android.content.Context
import android.content.SharedPreferences

class CameraStreamPreferences(context: Context, name: String = "fenberix-streams") {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Purpose name first, then camera, so the same camera gets one entry per purpose.
     */
    private fun key(camera: String, purpose: StreamPurpose) = "${purpose.name}:$camera"
    fun read(camera: String, purpose: StreamPurpose) = StreamSelection(prefs.getString(key(camera, purpose), null))
    /**
     * A null id removes the entry. An id that is empty, over 1024 chars or has control characters
     * throws before anything is written.
     */
    fun save(camera: String, purpose: StreamPurpose, selection: StreamSelection) =
        prefs.edit().also { edit ->
            selection.id?.also { require(it.length in 1..1024 && it.none { c -> c.code < 32 || c.code == 127 }) }
                ?.let { edit.putString(key(camera, purpose), it) } ?: edit.remove(key(camera, purpose))
        }.apply()
}
