/*
 * Holds a recording window's start and end in seconds, plus a seek position in milliseconds.
 */
package com.fenberix.app

data class TimelineRecordingWindow(
    val startSec: Long,
    val endSec: Long,
    val seekMs: Long
)
