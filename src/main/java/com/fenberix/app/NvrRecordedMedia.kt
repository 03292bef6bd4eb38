package com.fenberix.app

interface NvrRecordedMedia {
    /**
     * Bounds are whole seconds, so fractional times must be rounded first.
     */
    fun recordingClipUrl(cameraName: String, startSec: Long, endSec: Long): String
    /** Clip URL for an event. */
    fun eventClipUrl(eventId: String): String
    /** VOD playlist URL for an event. */
    fun eventVodUrl(eventId: String): String
    /** VOD playlist URL for a time span; [stream] is optional. */
    fun recordingVodUrl(cameraName: String, startSec: Long, endSec: Long, stream: String? = null): String
}
