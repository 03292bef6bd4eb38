/*
 * Records which PTZ controls a camera offers; available when any control exists.
 */
package com.fenberix.app

data class CameraPtzState(
    val panTilt: Boolean,
    val zoom: Boolean,
    val presets: List<OnvifPtzPreset>,
) {
    val available: Boolean get() = panTilt || zoom || presets.isNotEmpty()
}
