/*
 * Checks one provider history entry when it is built and turns it into a NativeEvent under a
 * qualified camera name. Times are in seconds, since native multiplies start by 1000.
 */
package com.fenberix.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class ProviderHistoryItem(
    val id: String,
    val camera: String,
    val start: Double,
    val end: Double,
    val label: String,
    val recording: Boolean = false,
    val reolinkClip: ReolinkClip? = null,
    val dahuaClip: DahuaClip? = null
) {
    init {
        // The id becomes part of the event key, so blank, control-character and over-512-character
        // ids are rejected.
        require(id.isNotBlank() && id.length <= 512 && id.none { it.isISOControl() })
        require(camera.isNotBlank() && camera.length <= 160)
        require(start.isFinite() && end.isFinite() && start >= 0 && end >= start)
        // A single item may span at most one day
        require(end - start <= 86400)
        require(label.isNotBlank() && label.length <= 64 && label.none { it.isISOControl() })
    }

    /**
     * The event key is the camera, a slash, then the id, and HH:mm uses the device's default time
     * zone.
     */
    fun native(qualifiedCamera: String): NativeEvent = NativeEvent(
        "$qualifiedCamera/$id", qualifiedCamera, label,
        label, null, SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date((start * 1000).toLong())),
        start, end, null
    )
}
