/*
 * Describes one camera that controls can act on, with at most one backend attached, and picks its
 * pan-tilt-zoom driver. ptzDriver tries demo mode first, then Dahua and Reolink provider cameras,
 * then ONVIF, then Frigate, and returns null when none applies.
 */
package com.fenberix.app

import android.content.Context

data class CameraControlTarget(
    val name: String,
    val onvif: OnvifSavedCamera? = null,
    val homeAssistant: HomeAssistantConnection? = null,
    val haEntity: String? = null,
    val frigate: FrigateServer? = null,
    val frigateCamera: String? = null,
    val provider: ProviderCamera? = null,
    val ip: IpCamera? = null,
    val bridge: BridgeConnection? = null,
    val recordingEnabled: Boolean? = null
) {
    init {
        // At most one backend may be attached to a target.
        require(
            listOf(onvif != null, homeAssistant != null, frigate != null, provider != null, ip != null, bridge != null).count { it } <= 1
        )
    }

    fun ptzDriver(context: Context? = null): CameraPtzDriver? = when {
        DemoMode.active && frigate != null && frigateCamera != null -> DemoCameraPtzDriver(frigateCamera)
        provider?.dahua != null -> DahuaPtzDriver(provider.dahua)
        provider?.reolink != null -> ReolinkPtzDriver(provider.reolink)
        onvif != null -> OnvifCameraPtzDriver(
            context?.let {
                // With a context, the ONVIF camera is rebuilt from its saved Mosaic stream choice;
                // without one, the saved camera is used as is.
                onvifControlCamera(
                    onvif,
                    CameraStreamPreferences(it).read(CameraArrangement.key("onvif", "", onvif.id), StreamPurpose.Mosaic)
                )
            } ?: onvif
        )
        frigate != null && frigateCamera != null -> FrigateCameraPtzDriver(frigate, frigateCamera, context)
        else -> null
    }
}
