package com.fenberix.app

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** The command that sets one camera feature over Frigate's websocket. */
internal fun cameraFeatureSocketMessage(camera: String, feature: String, enabled: Boolean): String =
    JSONObject().put("topic", "$camera/$feature/set").put("payload", featureState(enabled)).toString()

/** True when the server reports the feature in the state that was asked for. */
internal fun cameraFeatureSocketSucceeded(camera: String, feature: String, enabled: Boolean, text: String): Boolean =
    reportedFeatureState(camera, feature, text) == featureState(enabled)

/** True when the server reports the feature still in the other state. */
internal fun cameraFeatureSocketFailed(camera: String, feature: String, enabled: Boolean, text: String): Boolean =
    reportedFeatureState(camera, feature, text) == featureState(!enabled)

private fun featureState(enabled: Boolean) = if (enabled) "ON" else "OFF"

// The payload of a "<camera>/<feature>/state" message; null for any other message.
private fun reportedFeatureState(camera: String, feature: String, text: String): String? = runCatching {
    val message = JSONObject(text)
    message.getString("payload").takeIf { message.getString("topic") == "$camera/$feature/state" }
}.getOrNull()

/**
 * Sends one feature command and reports through failure and done; done can be counted down twice,
 * by a failed send and then close.
 */
private class CameraFeatureSocketListener(
    private val camera: String,
    private val feature: String,
    private val enabled: Boolean,
    private val failure: AtomicReference<Throwable>,
    private val done: CountDownLatch,
    private val token: String
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Example: camera front, feature detect, enabled gives topic front/detect/set with payload
        // ON.
        if (!webSocket.send(cameraFeatureSocketMessage(camera, feature, enabled))) {
            failure.set(IOException("Frigate control not sent"))
            done.countDown()
        }
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // Only a normal close counts as success.
        if (code != 1000) failure.set(IOException("Frigate control socket rejected"))
        done.countDown()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        failure.set(response?.let { frigateHttpFailure(it.code, token) } ?: IOException("Frigate control connection failed"))
        done.countDown()
    }
}
