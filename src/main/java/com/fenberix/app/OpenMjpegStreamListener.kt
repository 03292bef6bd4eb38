/*
 * Drives a Frigate preview WebSocket that asks for MJPEG once open and feeds each decoded JPEG
 * frame to onFrame, throttled through the shared lastFrameAt timestamp. Error messages, socket
 * failures and closes all go through failOpenMjpegStream, whose shared reported flag lets only the
 * first of them reach onError.
 */
package com.fenberix.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

internal class OpenMjpegStreamListener(private val reported: AtomicBoolean, private val onError: () -> Unit, private val lastFrameAt: Ref.LongRef, private val api: FrigateNativeApi, private val onFrame: (Bitmap) -> Unit, private val token: String) : WebSocketListener() {

  override fun onOpen(webSocket: WebSocket, response: Response) {
    // Requests MJPEG frames as the first message on the socket.
    webSocket.send(JSONObject().put("type", "mjpeg").toString())
  }

  override fun onMessage(webSocket: WebSocket, text: String) {
    // Text that is not JSON, or JSON of another type, is ignored; only a type of error ends the
    // stream.
    if (runCatching { JSONObject(text) }.getOrNull()?.optString("type") == "error") failOpenMjpegStream(reported, onError, IOException("Frigate preview rejected stream"))
  }

  override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
    val now = System.currentTimeMillis()
    // Drop frames arriving within 110 ms of the last shown one.
    if (now - lastFrameAt.element < 110) return
    val data = bytes.toByteArray()
    // Payloads that are not JPEG, or that fail to decode, return before lastFrameAt is updated, so
    // they do not throttle the next good frame.
    if (!api.isJpeg(data)) return
    val frame = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return
    // Example: last shown at 1000 ms, a frame at 1050 is dropped, one at 1120 is shown and moves
    // the mark to 1120.
    lastFrameAt.element = now
    onFrame(frame)
  }

  /**
   * When a response exists, such as a refused upgrade, its status becomes frigateHttpFailure;
   * otherwise the thrown error is reported.
   */
  override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = failOpenMjpegStream(reported, onError, response?.let { frigateHttpFailure(it.code, token) } ?: t)
  override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
    // Code 1005 means no status was sent and may not be sent back in a close frame, so a normal
    // 1000 is answered instead.
    webSocket.close(if (code == 1005) 1000 else code, reason)
    // Protocol-level codes 1002, 1003 and 1007 to 1010 count as a rejection; any other close, even
    // a normal one, is reported as end of stream.
    failOpenMjpegStream(reported, onError, if (code in setOf(1002, 1003, 1007, 1008, 1009, 1010)) IOException("Frigate preview rejected protocol") else EOFException("Frigate preview closed"))
  }
  /**
   * Repeats the mapping of onClosing; if onClosing already reported, the reported flag drops this
   * one.
   */
  override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = failOpenMjpegStream(reported, onError, if (code in setOf(1002, 1003, 1007, 1008, 1009, 1010)) IOException("Frigate preview rejected protocol") else EOFException("Frigate preview closed"))
}

/**
 * Reports a failure of the preview socket once, as failOpenMseStream does for the live socket.
 */
internal fun failOpenMjpegStream(reported: AtomicBoolean, onError: () -> Unit, error: Throwable) {
  if (reported.compareAndSet(false, true)) reportFrigateMseFailure(onError, error)
}
