/*
 * Loads and saves the IP camera list while holding ConfigurationAccess.monitor. With the default
 * storage name, load tries TvProviderStorage first, and save writes the file store only when the
 * provider update returns false. Any other name uses only the file store.
 */
package com.fenberix.app

import android.content.Context

class IpCameraStore(
    private val context: Context,
    private val storageName: String = "ip-cameras.enc",
) {
    private val store = TvConfigurationStore(context, storageName)

    // The default storage prefers the copy held by the TV provider.
    fun load(): List<IpCamera> = synchronized(ConfigurationAccess.monitor) {
        (
            if (storageName == "ip-cameras.enc") TvProviderStorage.read(context)?.ip
            else null
        )
            ?: store.load()?.ip
            ?: emptyList()
    }

    fun save(cameras: List<IpCamera>) = synchronized(
        ConfigurationAccess.monitor,
    ) {
        // Both checks throw IllegalArgumentException before anything is written: at most 200
        // cameras and no repeated id.
        require(cameras.size <= 200)
        require(cameras.map(IpCamera::id).distinct().size == cameras.size)
        // The file copy holds only the cameras; its other five TvConfiguration fields are written
        // empty.
        if (
            storageName != "ip-cameras.enc" ||
            !TvProviderStorage.update(context) { it.copy(ip = cameras) }
        ) store.save(
            TvConfiguration(
                emptyList(),
                emptyList(),
                null,
                emptyList(),
                emptySet(),
                cameras,
            ),
        )
    }
}
