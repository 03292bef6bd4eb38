/*
 * Immutable snapshot of live camera control state: light and PTZ presentation, pan/tilt/zoom
 * flags, talk availability and progress, a busy flag and an optional integer message, all
 * defaulting to off or NOT_IMPLEMENTED.
 */
package com.fenberix.app

data class LiveCameraControlsState(
  val light: CameraCapabilityPresentation = CameraCapabilityPresentation.NOT_IMPLEMENTED,
  val lightOn: Boolean? = null,
  val ptz: CameraCapabilityPresentation = CameraCapabilityPresentation.NOT_IMPLEMENTED,
  val pan: Boolean = false,
  val tilt: Boolean = false,
  val zoom: Boolean = false,
  val talkAvailable: Boolean = false,
  val talkReady: Boolean = false,
  val talking: Boolean = false,
  val busy: Boolean = false,
  val message: Int? = null
)
