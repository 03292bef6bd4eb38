package com.fenberix.app

/**
 * One single-camera widget: the chosen camera, its last image and when it was taken. status is
 * "empty", "loading", "ready", "error" or "unsupported"; revision changes whenever the widget is
 * configured again, so work started for an earlier camera cannot write into it.
 */
internal data class CameraWidgetState(
    val key: String,
    val name: String,
    val revision: String,
    val status: String = "empty",
    val at: Long = 0,
    val jpeg: ByteArray? = null
) {
    /**
     * Withholds the camera key, name and image bytes.
     */
    override fun toString() = "CameraWidgetState([private])"
}
