/*
 * A connection is active only when active and attached, and also preloading or in the viewport.
 */
package com.fenberix.app

fun cameraConnectionActive(active: Boolean, attached: Boolean, inViewport: Boolean, preload: Boolean): Boolean =
    active && attached && (preload || inViewport)
