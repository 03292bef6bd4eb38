/*
 * Blocking camera-control calls: interruptible discovery, pan-tilt-zoom moves and stops, and light
 * switching.
 */
package com.fenberix.app

import java.io.Closeable
import java.io.InterruptedIOException

interface LiveCameraControlAccess:Closeable{
    @Throws(InterruptedIOException::class)
    fun discover():LiveCameraControlsState
    fun movePtz(direction:String)
    fun stopPtz()
    fun setLight(enabled:Boolean):LiveCameraControlsState
}
