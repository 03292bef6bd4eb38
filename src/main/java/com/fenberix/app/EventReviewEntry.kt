package com.fenberix.app

import org.json.JSONArray

/**
 * One reviewed event with its note. EventReviews checks the fields; times are in seconds.
 */
data class EventReviewEntry(
    val source: String,
    val eventId: String,
    val camera: String,
    val cameraName: String,
    val label: String,
    val objectLabel: String,
    val subLabel: String?,
    val start: Double,
    val end: Double?,
    val note: String,
    val updated: Long,
) {
    /**
     * The same key GalleryEvent gives the event: source, camera, event id and start time as a JSON
     * array, hashed.
     */
    val key: String
        get() = eventReviewSourceKey(JSONArray(listOf(source, camera, eventId, start.toString())).toString())

    /**
     * Keeps the note and camera out of string output.
     */
    override fun toString() = "EventReviewEntry([private])"
}
