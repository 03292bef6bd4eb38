package com.fenberix.app

/**
 * ONVIF PTZ driver for one saved camera, over OnvifPtzClient. discover keeps the client's catalog,
 * which move, stop and preset need; the client rejects a catalog from an older discovery.
 */
class OnvifCameraPtzDriver(private val camera: OnvifSavedCamera) : CameraPtzDriver {
    private val client = OnvifPtzClient()
    @Volatile private var catalog: OnvifPtzCatalog? = null

    override fun discover(): CameraPtzState {
        catalog = null
        // A camera without a PTZ configuration or PTZ service has no catalog and no controls.
        val found = client.discover(camera) ?: return CameraPtzState(false, false, emptyList())
        catalog = found
        // Moves need a usable relative space; presets need an advertised axis, as the client
        // requires for its Stop after a preset.
        val axes = found.stopPanTilt == true || found.stopZoom == true
        return CameraPtzState(
            found.spaces.panTilt != null,
            found.spaces.zoom != null,
            if (axes) found.presets else emptyList(),
        )
    }

    override fun move(direction: String) = client.move(camera, current(), direction)

    override fun stop() = client.stop(camera, current())

    override fun preset(token: String) = client.preset(camera, current(), token)

    private fun current(): OnvifPtzCatalog = checkNotNull(catalog) { "Discover ONVIF PTZ first" }

    override fun close() = client.close()
}
