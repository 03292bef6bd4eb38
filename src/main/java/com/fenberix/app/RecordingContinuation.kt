package com.fenberix.app

/** The window end as next focus, or null when it lies within three seconds of now. */
internal fun nextRecordingFocus(windowEndSec: Long, nowSec: Double): Double? =
    windowEndSec.toDouble().takeIf { it < nowSec - 3.0 }
