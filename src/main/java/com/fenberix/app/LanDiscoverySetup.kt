/*
 * Maps a discovered LAN service's provider to the activity that opens it, to an icon and to a
 * role.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent

fun discoveredServiceIntent(context: Context, service: DiscoveredLanService): Intent {
    val activity = when (service.provider) {
        LanProvider.Frigate -> FrigateServersActivity::class.java
        LanProvider.Shinobi -> ShinobiActivity::class.java
        LanProvider.Scrypted -> ScryptedActivity::class.java
        LanProvider.Reolink -> ReolinkActivity::class.java
        LanProvider.Dahua -> DahuaActivity::class.java
        LanProvider.HomeAssistant -> HomeAssistantActivity::class.java
        LanProvider.Ip -> IpCameraActivity::class.java
        LanProvider.Bridge -> BridgeActivity::class.java
    }
    // Every activity gets the endpoint as discoveredEndpoint, and the Dahua activity also gets it
    // under endpoint.
    return Intent(context, activity).putExtra("discoveredEndpoint", service.endpoint).apply {
        if (service.provider == LanProvider.Dahua) putExtra("endpoint", service.endpoint)
    }
}

/**
 * Providers without a dedicated icon, such as Reolink, Dahua and Ip, fall back to the generic
 * camera drawable.
 */
fun LanProvider.discoveryIcon(): Int =
    when (this) {
        LanProvider.Frigate -> R.drawable.ic_source_frigate
        LanProvider.Shinobi -> R.drawable.ic_source_shinobi
        LanProvider.Scrypted -> R.drawable.ic_source_scrypted
        LanProvider.HomeAssistant -> R.drawable.ic_source_home_assistant
        LanProvider.Bridge -> R.drawable.ic_settings_link
        else -> R.drawable.ic_videocam
    }

/**
 * Frigate and Shinobi count as recorders, and Scrypted, Home Assistant and Bridge count as
 * bridges; the rest are Unknown.
 */
fun LanProvider.discoveryRole(): DiscoveredRole =
    when (this) {
        LanProvider.Frigate, LanProvider.Shinobi -> DiscoveredRole.Recorder
        LanProvider.Scrypted, LanProvider.HomeAssistant, LanProvider.Bridge -> DiscoveredRole.Bridge
        else -> DiscoveredRole.Unknown
    }
