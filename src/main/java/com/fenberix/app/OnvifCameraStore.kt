package com.fenberix.app

import android.content.Context

/**
 * Saved ONVIF cameras. A stored TV configuration (TvProviderStorage) holds them when present;
 * otherwise they live in "onvif-cameras.enc", a TvConfiguration holding only them.
 */
internal class OnvifCameraStore(private val context: Context) {
    private val store = TvConfigurationStore(context, "onvif-cameras.enc")

    fun load(): List<OnvifSavedCamera> = synchronized(ConfigurationAccess.monitor) {
        TvProviderStorage.read(context)?.onvif ?: store.load()?.onvif ?: emptyList()
    }

    /**
     * Replaces the camera with the same id in place, or appends a new one.
     */
    fun save(camera: OnvifSavedCamera) = synchronized(ConfigurationAccess.monitor) {
        val cameras = load()
        write(
            if (cameras.any { it.id == camera.id }) cameras.map { if (it.id == camera.id) camera else it }
            else cameras + camera,
        )
    }

    fun remove(id: String) = synchronized(ConfigurationAccess.monitor) {
        write(load().filterNot { it.id == id })
    }

    private fun write(cameras: List<OnvifSavedCamera>) {
        if (!TvProviderStorage.update(context) { it.copy(onvif = cameras) }) {
            store.save(TvConfiguration(emptyList(), cameras, null, emptyList(), emptySet()))
        }
    }
}
