package com.fenberix.app

import org.json.JSONArray

/** The parts of a widget's camera key, which CameraArrangement.key builds. */
internal data class CameraWidgetTarget(val source: String, val server: String, val camera: String)

/** Null when the key is not a JSON array of three strings. */
internal fun cameraWidgetTarget(key: String): CameraWidgetTarget? = runCatching {
    val parts = JSONArray(key)
    require(parts.length() == 3)
    CameraWidgetTarget(parts.get(0) as String, parts.get(1) as String, parts.get(2) as String)
}.getOrNull()
