/*
 * Decides whether a card plays, pauses or releases its stream. Inactive, detached, or hidden
 * without preload means release. Shown and in the viewport means play. Otherwise pause.
 */
package com.fenberix.app

enum class OnvifPlaybackVisibility {
  Release,
  Pause,
  Play,
}

fun onvifPlaybackVisibility(
  active: Boolean,
  attached: Boolean,
  shown: Boolean,
  inViewport: Boolean,
  preload: Boolean = false,
): OnvifPlaybackVisibility =
  if (!active || !attached || (!shown && !preload)) {
    OnvifPlaybackVisibility.Release
  } else if (shown && inViewport) {
    OnvifPlaybackVisibility.Play
  } else {
    OnvifPlaybackVisibility.Pause
  }
