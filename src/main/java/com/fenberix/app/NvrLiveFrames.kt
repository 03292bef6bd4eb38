/*
 * Opens a named MJPEG stream as a WebSocket and passes each Bitmap frame to onFrame.
 */
package com.fenberix.app

import android.graphics.Bitmap
import okhttp3.WebSocket

interface NvrLiveFrames {
    fun openMjpegStream(token: String, streamName: String, onFrame: (Bitmap) -> Unit, onError: () -> Unit): WebSocket
}
