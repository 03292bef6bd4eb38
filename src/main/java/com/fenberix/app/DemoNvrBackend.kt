/*
 * Contract for the local demo server that DemoMode creates by reflection and delegates camera
 * calls to.
 */
package com.fenberix.app

interface DemoNvrBackend {
    val baseUrl: String
    fun recordingRange(camera: String): Pair<Long, Long>
    fun recordingRangeAt(camera: String, focus: Double): Pair<Long, Long>
    fun liveUrl(stream: String): String
    fun move(camera: String, direction: String)
    fun close()
}
