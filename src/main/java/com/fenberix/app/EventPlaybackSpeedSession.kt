package com.fenberix.app

import androidx.lifecycle.ViewModel

/**
 * Held in a ViewModel so the chosen speed survives configuration changes.
 */
internal class EventPlaybackSpeedSession : ViewModel() {
    // Selected playback speed; starts at normal speed.
    var speed = 1f
}
