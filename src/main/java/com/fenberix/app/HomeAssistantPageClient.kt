/*
 * Starts the local WebRTC page once it has loaded. After a finished load for the current request,
 * it can stretch the video to cover the frame, then calls the page's script with the current mute
 * state and the config object. A client left over from an older request does nothing, so a
 * superseded page never starts.
 */
package com.fenberix.app

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import org.json.JSONObject

/**
 * Answers every resource request with an empty response and blocks navigation, so the page stays
 * on its local document.
 */
internal class HomeAssistantPageClient(
    private val requestId: Int,
    private val owner: HomeAssistantCameraView,
    private val config: JSONObject,
) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse =
        WebResourceResponse("text/plain", Charsets.UTF_8.name(), ByteArrayInputStream(ByteArray(0)))

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true

    override fun onPageFinished(view: WebView, url: String) {
        // A request id that no longer matches the view's generation means the view has moved on.
        if (requestId != owner.generation) return
        if (owner.fillPreview) view.evaluateJavascript("document.querySelector('video').style.objectFit='cover'", null)
        // The check is repeated together with the web view's identity, so only the view's current
        // web view starts; the config JSON is inlined as a script literal.
        if (requestId == owner.generation && owner.web === view) {
            val muted = owner.muted
            view.evaluateJavascript("setMuted($muted); start($config)", null)
        }
    }
}
