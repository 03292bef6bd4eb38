/*
 * Reads and writes the camera display order and the hidden cameras. Each method tries
 * TvProviderStorage first and falls back to the fenberix-settings preferences only when the read
 * yields null or the update returns false.
 */
package com.fenberix.app

import android.content.Context
import org.json.JSONArray

class CameraArrangementStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)

    val showSourceIcons: Boolean
        get() = prefs.getBoolean("showCameraSourceIcons", true)

    fun savedOrder(): List<String> =
        TvProviderStorage.read(context)?.order ?: runCatching {
            // A malformed stored value makes JSONArray throw, and runCatching turns that into an
            // empty order; duplicate keys are dropped.
            val array = JSONArray(prefs.getString("cameraDisplayOrder", "[]"))
            (0 until array.length()).map { array.getString(it) }.distinct()
        }.getOrDefault(emptyList())

    fun saveOrder(order: List<String>) {
        // The provider path also keeps its old keys that are missing from order, after it: order
        // [b] with stored [a, b] gives [b, a].
        if (TvProviderStorage.update(context) { it.copy(order = (order + it.order.filterNot { key -> key in order }).distinct()) }) return
        // Saved keys missing from the new order are kept after it.
        val preserved = savedOrder().filterNot { it in order }
        prefs.edit().putString("cameraDisplayOrder", JSONArray((order + preserved).distinct()).toString()).apply()
    }

    fun hidden(key: String): Boolean =
        TvProviderStorage.read(context)?.let { key in it.hidden }
            ?: (key in prefs.getStringSet("hiddenSourceCameras", emptySet()).orEmpty())

    fun setHidden(key: String, hidden: Boolean) {
        if (TvProviderStorage.update(context) { val next = it.hidden.toMutableSet(); if (hidden) next.add(key) else next.remove(key); it.copy(hidden = next) }) return
        val current = prefs.getStringSet("hiddenSourceCameras", emptySet()).orEmpty().toMutableSet()
        if (hidden) current.add(key) else current.remove(key)
        // The edited copy is stored, not the set getStringSet returned, which must not be
        // modified.
        prefs.edit().putStringSet("hiddenSourceCameras", current).apply()
    }
}
