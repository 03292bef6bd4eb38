package com.fenberix.app

/**
 * What OnvifReadOnlyClient.connect found: the device and media service addresses, the playable
 * profiles, the device clock's offset from this one, and the media service version (1 or 2).
 */
data class OnvifConnection(
    val deviceEndpoint: String,
    val mediaEndpoint: String,
    val profiles: List<OnvifProfile>,
    val clockOffsetMs: Long,
    val mediaVersion: Int,
)
