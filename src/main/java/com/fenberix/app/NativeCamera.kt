/*
 * Holds one camera's names, its stream options and its nullable feature flags. tvStreamName
 * defaults to streamName, and liveStreams defaults to an empty list.
 */
package com.fenberix.app

data class NativeCamera(
    val name: String,
    val friendlyName: String,
    val enabled: Boolean,
    val streamName: String,
    val detectEnabled: Boolean?,
    val motionEnabled: Boolean?,
    val recordingsEnabled: Boolean?,
    val snapshotsEnabled: Boolean?,
    val audioEnabled: Boolean?,
    val notificationsEnabled: Boolean?,
    val audioTranscriptionEnabled: Boolean?,
    val tvStreamName: String = streamName,
    val liveStreams: List<CameraStreamOption> = emptyList()
)
