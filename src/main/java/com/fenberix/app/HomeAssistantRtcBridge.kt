/*
 * Carries WebRTC signalling between the page's script and the Home Assistant socket. Bridge calls
 * post to the view's handler before they touch its state, and each call is dropped if its request
 * or web view is no longer the current one. The offer goes out on the executor, and each reply
 * event comes back through the handler. A session event stores the id and flushes the candidates
 * queued before it, an error fails the request, and any other event is passed back into the page.
 */
package com.fenberix.app

import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.net.SocketException
import org.json.JSONObject

/**
 * JavaScript bridge for one WebRTC request. Callbacks are ignored once the view has moved on to
 * another request or web view.
 */
internal class HomeAssistantRtcBridge(
    private val owner: HomeAssistantCameraView,
    private val request: Int,
    private val webView: WebView,
    private val channel: HomeAssistantSocket,
) {
    @JavascriptInterface
    fun offer(sdp: String) {
        // Empty offers and offers over 131072 characters are dropped before any thread hop.
        if (sdp.length !in 1..131_072) return
        owner.handler.post {
            if (request != owner.generation || !owner.live || owner.web !== webView) return@post
            // The socket offer runs on the executor; a thrown failure comes back through the
            // handler and fails the request only while it is still current.
            owner.executor().submit {
                runCatching {
                    channel.offer(owner.camera.entityId, sdp) { event ->
                        owner.handler.post {
                            if (request != owner.generation || !owner.live || owner.web !== webView) return@post
                            when {
                                event.optString("type") == "session" -> {
                                    // An id outside 1 to 256 characters leaves the session null,
                                    // so the clear below drops the queued candidates without
                                    // sending them.
                                    owner.rtcSession = event.optString("session_id")
                                        .takeIf { it.length in 1..256 }
                                    owner.rtcSession?.let { session ->
                                        owner.localCandidates.forEach { channel.candidate(owner.camera.entityId, session, it) }
                                    }
                                    owner.localCandidates.clear()
                                }
                                event.optString("type") == "error" -> owner.rtcFailed(
                                    request,
                                    channel,
                                    channel.failureCause ?: SocketException("Home Assistant video interrupted"),
                                )
                                else -> webView.evaluateJavascript("receive($event)", null)
                            }
                        }
                    }
                }.onFailure { failure ->
                    owner.handler.post { if (request == owner.generation && owner.web === webView) owner.rtcFailed(request, channel, failure) }
                }
            }
        }
    }

    @JavascriptInterface
    fun candidate(json: String) {
        // Oversized or unparsable candidates are discarded on the calling thread.
        if (json.length > 16 * 1024) return
        val candidate = runCatching { JSONObject(json) }.getOrNull() ?: return
        owner.handler.post {
            if (request != owner.generation || !owner.live || owner.web !== webView) return@post
            // Until a session id exists, candidates are queued up to 128, and any beyond that are
            // discarded.
            owner.rtcSession?.let { channel.candidate(owner.camera.entityId, it, candidate) }
                ?: run { if (owner.localCandidates.size < 128) owner.localCandidates += candidate }
        }
    }

    @JavascriptInterface
    fun ready() {
        owner.handler.post { if (request == owner.generation && owner.web === webView) owner.ready() }
    }

    @JavascriptInterface
    fun diagnostic(width: Int, height: Int, audio: Boolean) {
        owner.handler.post {
            // Stale reports and dimensions outside 1 to 32768 are ignored.
            if (request != owner.generation || owner.web !== webView || width !in 1..32_768 || height !in 1..32_768) return@post
            // The page reports only dimensions and audio presence, so the codec stays unknown.
            PremiumRuntime.decodedLive(owner.context)
            owner.onDiagnostic?.invoke(
                DiagnosticVideoObservation(
                    DiagnosticVideoState.Decoded,
                    width,
                    height,
                    DiagnosticCodec.Unknown,
                    if (audio) DiagnosticAudio.Present else DiagnosticAudio.Absent,
                ),
            )
        }
    }

    @JavascriptInterface
    fun buffering() {
        owner.handler.post { if (request == owner.generation && owner.web === webView) owner.buffering() }
    }

    @JavascriptInterface
    fun failed() {
        owner.handler.post {
            if (request == owner.generation && owner.web === webView) {
                owner.rtcFailed(request, channel)
            }
        }
    }
}
