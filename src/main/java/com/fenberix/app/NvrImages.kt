/*
 * Builds image URLs for camera frames, event snapshots and previews, and recording frames at a
 * given time, then loads a URL with a token through callbacks that accept null.
 */
package com.fenberix.app

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

interface NvrImages {
    fun latestFrameUrl(cameraName: String): String
    fun eventSnapshotUrl(eventId: String): String
    fun eventPreviewUrl(eventId: String): String
    fun recordingSnapshotUrl(cameraName: String, frameTime: Double): String
    /** Loads [url] as a drawable. */
    fun loadGif(token: String, url: String, callback: (Drawable?) -> Unit)
    /** Loads [url] as a bitmap. */
    fun loadBitmap(token: String, url: String, callback: (Bitmap?) -> Unit)
}
