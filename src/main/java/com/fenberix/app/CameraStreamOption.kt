/*
 * Describes one selectable camera stream, supported by default.
 */
package com.fenberix.app

data class CameraStreamOption(val id: String, val title: String, val detail: String = "", val supported: Boolean = true)
