package com.fenberix.app

/**
 * The camera a pin request was made for, kept until the pin callback configures the new widget.
 */
internal data class CameraWidgetPending(val key: String, val name: String) {
    /**
     * Keeps the key and name out of logs.
     */
    override fun toString() = "CameraWidgetPending([private])"
}
