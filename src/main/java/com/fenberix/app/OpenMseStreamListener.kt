/*
 * Drives a Frigate live WebSocket in MSE mode: on open it sends the codec list it accepts, audio
 * codecs only when audioOnly is set, then forwards every binary message to onData. Text messages
 * are treated as metadata, and unparsable text or an error type fails the stream. Failures and
 * closes go through failOpenMseStream, which uses the shared reported flag to pass only the first
 * error to onError.
 */
package com.fenberix.app

import java.io.EOFException
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

internal class OpenMseStreamListener(private val audioOnly: Boolean, private val onData: (ByteArray) -> Unit, private val reported: AtomicBoolean, private val onError: () -> Unit, private val token: String) : WebSocketListener() {

  override fun onOpen(webSocket: WebSocket, response: Response) {
    webSocket.send(
      JSONObject()
        .put("type", "mse")
        .put("value", if (audioOnly) "mp4a.40.2,mp4a.40.5,flac,opus" else "avc1.640029,avc1.64002A,avc1.640033,hvc1.1.6.L153.B0,mp4a.40.2,mp4a.40.5,flac,opus")
        .toString(),
    )
  }

  /**
   * Binary messages are neither inspected nor buffered; onData gets each one as a byte array.
   */
  override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onData(bytes.toByteArray())

  override fun onMessage(webSocket: WebSocket, text: String) {
    // Unlike the preview listener, text that is not JSON is a failure here, not ignored.
    val json = try { JSONObject(text) } catch (_: Exception) {
      return failOpenMseStream(reported, onError, IOException("Invalid Frigate MSE metadata"))
    }
    if (json.optString("type") == "error") failOpenMseStream(reported, onError, IOException("Frigate MSE rejected stream"))
  }

  override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = failOpenMseStream(reported, onError, response?.let { frigateHttpFailure(it.code, token) } ?: t)
  override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
    // 1005 is swapped for 1000 because it may not be sent in a close frame; no reason text is
    // echoed.
    webSocket.close(if (code == 1005) 1000 else code, null)
    // Codes 1000, 1001, 1006 and 1011 to 1013 mean a plain close; any other code, such as 1008, is
    // reported as a rejection.
    failOpenMseStream(reported, onError, if (code in setOf(1000, 1001, 1006, 1011, 1012, 1013)) EOFException("Frigate live socket closed") else IOException("Frigate live socket rejected"))
  }
  /**
   * Same mapping as onClosing; a repeat report is dropped by the reported flag.
   */
  override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = failOpenMseStream(reported, onError, if (code in setOf(1000, 1001, 1006, 1011, 1012, 1013)) EOFException("Frigate live socket closed") else IOException("Frigate live socket rejected"))
}

/**
 * Reports a failure of the live socket once: later closes and errors of the same socket are
 * dropped, so the player hears of one failure only.
 */
internal fun failOpenMseStream(reported: AtomicBoolean, onError: () -> Unit, error: Throwable) {
  if (reported.compareAndSet(false, true)) reportFrigateMseFailure(onError, error)
}
