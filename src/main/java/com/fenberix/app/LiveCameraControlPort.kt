/*
 * Callback-driven camera controls: the state is reported through onChanged, activation is toggled,
 * and pan-tilt-zoom, light and talk are exposed.
 */
package com.fenberix.app

import android.view.View

import java.io.Closeable

interface LiveCameraControlPort:Closeable{
    val state: LiveCameraControlsState
    var onChanged: ((LiveCameraControlsState)->Unit)?
    val auxiliaryView: View? get()=null
    fun activate()
    fun deactivate()
    fun movePtz(direction:String)
    fun stopPtz()
    fun setLight(enabled:Boolean)
    fun beginTalk()
    fun endTalk()
    fun onMicrophonePermissionResult()
}
