package com.fenberix.app

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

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
        val payload = JSONObject().put("topic", "$camera/$feature/set").put("payload", if (enabled) "ON" else "OFF").toString()
        if (!webSocket.send(payload)) {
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
