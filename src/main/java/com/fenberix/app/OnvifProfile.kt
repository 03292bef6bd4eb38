package com.fenberix.app

/**
 * Describes one ONVIF media profile. The encoding is used to choose a playable profile.
 */
data class OnvifProfile(
  val token: String,
  val name: String,
  val encoding: String,
  val ptzConfiguration: String? = null,
  val ptzNode: String? = null,
  val videoSource: String? = null,
  val resolution: String? = null,
)
