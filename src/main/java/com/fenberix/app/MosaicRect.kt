package com.fenberix.app

/** A tile's rectangle inside an immersive mosaic, in pixels relative to its content area. */
data class MosaicRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
