/*
 * Builds a CameraPtzState from a camera info JSON object. Pan-tilt needs the "pt-r-fov" feature,
 * and zoom also needs "zoom-r" plus the caller's relative-zoom flag.
 */
@file:JvmName("CameraPtzDriverKt")

package com.fenberix.app

import org.json.JSONObject

internal fun frigatePtzState(info: JSONObject, relativeZoomSupported: Boolean = false): CameraPtzState {
    val features = buildSet {
        val array = info.optJSONArray("features")
        repeat(array?.length() ?: 0) { add(array!!.optString(it)) }
    }
    val presets = info.optJSONArray("presets")
    val panTilt = "pt-r-fov" in features
    val zoom = relativeZoomSupported && "pt-r-fov" in features && "zoom-r" in features
    val parsedPresets = (0 until (presets?.length() ?: 0)).mapNotNull { index ->
        val name = presets!!.optString(index)
        name.takeIf { it.length in 1..160 && it.none(Char::isISOControl) }
            ?.let { OnvifPtzPreset(it, it) }
    }.distinctBy { it.token }.take(128)
    return CameraPtzState(panTilt, zoom, parsedPresets)
}
