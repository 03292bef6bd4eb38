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
}
