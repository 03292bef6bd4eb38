/*
 * Holds one key's saved playback position, duration and last-update time.
 */
package com.fenberix.app

data class PlaybackResumeEntry(val key: String, val positionMs: Long, val durationMs: Long, val updated: Long)
