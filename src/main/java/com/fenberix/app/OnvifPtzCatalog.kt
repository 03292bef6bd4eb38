/*
 * Holds PTZ data for one endpoint and profile: spaces, presets and optional stop flags.
 */
package com.fenberix.app

data class OnvifPtzCatalog(
  val endpoint: String,
  val profile: String,
  val offset: Long,
  val spaces: OnvifPtzSpaces,
  val presets: List<OnvifPtzPreset>,
  val stopPanTilt: Boolean? = null,
  val stopZoom: Boolean? = null,
)
