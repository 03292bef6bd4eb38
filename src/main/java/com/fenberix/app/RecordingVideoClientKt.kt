/*
 * Picks the recording client from whichever provider field of the camera is set first, in a fixed
 * order, and decides whether a clip is a recording of that camera whose ID has the form the
 * provider's client accepts.
 */
package com.fenberix.app

/**
 * A camera with no supported provider set throws IllegalArgumentException.
 */
internal fun recordingVideoClient(
    camera: ProviderCamera,
    publishProgress: (MediaTransferProgress) -> Unit = {},
): RecordingVideoClient = when {
    camera.shinobi != null -> ShinobiVideoClient(camera, publishProgress)
    camera.scrypted != null -> ScryptedVideoClient(camera, publishProgress)
    camera.reolink != null -> ReolinkVideoClient(camera, publishProgress)
    camera.dahua != null -> DahuaVideoClient(camera, publishProgress)
    else -> throw IllegalArgumentException("Unsupported recording provider")
}

/**
 * The first set provider decides, so a camera with both shinobi and scrypted set uses the
 * FILE_NAME pattern; a camera with none set is never exportable.
 */
internal fun exportableRecording(camera: ProviderCamera, clip: ProviderHistoryItem): Boolean =
    clip.camera == camera.id && clip.recording && when {
        camera.shinobi != null -> ShinobiVideoClient.FILE_NAME.matches(clip.id)
        camera.scrypted != null -> ScryptedVideoClient.CLIP_ID.matches(clip.id)
        // Reolink and Dahua need both a matching clip ID and their provider clip.
        camera.reolink != null ->
            ScryptedVideoClient.CLIP_ID.matches(clip.id) && clip.reolinkClip != null
        camera.dahua != null ->
            ScryptedVideoClient.CLIP_ID.matches(clip.id) && clip.dahuaClip != null
        else -> false
    }
