/*
 * Holds one gallery row with a 64-hex-digit source, a bounded id and camera, and a required finite
 * non-negative start time. key feeds source, camera, id and start as a JSON array to
 * eventReviewSourceKey, and toString hides every field.
 */
package com.fenberix.app

import org.json.JSONArray

internal data class GalleryEvent(val source: String, val event: NativeEvent, val cameraName: String) {
    init {
        require(source.matches(Regex("[0-9a-f]{64}")))
        require(event.id.isNotBlank() && event.id.length <= 4096)
        require(event.camera.isNotBlank() && event.camera.length <= 4096)
        require(event.startTime?.let { it.isFinite() && it >= 0 && it <= 9.223372036854776E15 } == true)
    }

    val key: String get() = eventReviewSourceKey(JSONArray(listOf(source, event.camera, event.id, event.startTime.toString())).toString())
    override fun toString() = "GalleryEvent([private])"
}
