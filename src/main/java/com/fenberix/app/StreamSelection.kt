package com.fenberix.app

/**
 * A null id means automatic. An explicit id that is unknown or unsupported resolves to null.
 */
data class StreamSelection(val id: String? = null) {
    /** An explicit selection never falls back to the automatic stream. */
    fun resolve(options: List<CameraStreamOption>, automatic: String): String? =
        if (id == null) automatic else options.firstOrNull { it.id == id && it.supported }?.id
}
