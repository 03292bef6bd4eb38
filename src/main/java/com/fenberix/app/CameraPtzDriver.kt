/*
 * Contract for a pan-tilt-zoom backend: discover capabilities, move, stop, recall presets, close.
 */
package com.fenberix.app

import java.io.Closeable
import java.io.IOException

interface CameraPtzDriver : Closeable {
    @Throws(IOException::class)
    fun discover(): CameraPtzState
    fun move(direction: String)
    fun stop()
    fun preset(token: String)
}
