package com.fenberix.app

import android.content.Context

/**
 * What the widgets may show for a camera key. Each check reads the current stores, so a camera
 * removed, hidden or no longer entitled drops out at the next redraw or refresh.
 */
object CameraWidgetSources {
    /**
     * While the app lock is enabled the widgets show neither images nor events, since they sit
     * outside the lock.
     */
    fun locked(c: Context): Boolean =
        c.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getBoolean("biometricLock", false)

    /**
     * A camera may be shown while it is still stored, not hidden and within the plan's cameras.
     * Any store error gives false.
     */
    fun allowed(c: Context, key: String): Boolean = runCatching {
        present(c, key) && !hidden(c, key) && PremiumRuntime.camera(c, key, false)
    }.getOrDefault(false)

    /**
     * Whether the source behind the key still holds this camera. A Frigate camera also needs to be
     * in the TV selection for its server, when there is one. Any store error gives false.
     */
    fun present(c: Context, key: String): Boolean = runCatching {
        val camera = cameraWidgetTarget(key) ?: return false
        when (camera.source) {
            "frigate" -> FrigateServerStore(c).load().any { it.baseUrl == camera.server } &&
                TvProviderStorage.read(c)?.selection?.get(camera.server)?.contains(camera.camera) != false
            "bridge" -> BridgeStore(c).load().any { connection ->
                connection.endpoint == camera.server && connection.cameras.any { it.id == camera.camera }
            }
            "scrypted" -> ScryptedStore(c).load()?.takeIf { it.endpoint == camera.server }
                ?.cameras?.any { it.id == camera.camera } == true
            "shinobi" -> ShinobiStore(c).load()?.takeIf { it.endpoint == camera.server }
                ?.cameras?.any { it.id == camera.camera } == true
            "ha" -> HomeAssistantStore(c).load()?.takeIf { it.baseUrl == camera.server }
                ?.cameras?.any { it.entityId == camera.camera } == true
            "ip" -> IpCameraStore(c).load().any { it.id == camera.camera }
            "onvif" -> OnvifCameraStore(c).load().any { it.id == camera.camera }
            else -> false
        }
    }.getOrDefault(false)

    /**
     * The camera's alias from the catalog, else the name stored with the widget; null when blank.
     */
    internal fun name(c: Context, state: CameraWidgetState): String? =
        runCatching { CameraCatalogStore(c).load().displayName(state.key, state.name) }
            .getOrDefault(state.name)
            .takeIf { it.isNotBlank() }

    /**
     * Hidden through the arrangement, or for Frigate through the older per-server hidden names.
     */
    private fun hidden(c: Context, key: String): Boolean {
        if (CameraArrangementStore(c).hidden(key)) return true
        val camera = cameraWidgetTarget(key)?.takeIf { it.source == "frigate" } ?: return false
        return camera.camera in c.getSharedPreferences("fenberix-native", Context.MODE_PRIVATE)
            .getStringSet("hiddenCameras:${camera.server}", emptySet()).orEmpty()
    }
}
