/*
 * Runs a push-to-talk audio session to one camera stream. A locked-down WebView runs the WebRTC
 * script from assets, and a native OkHttp WebSocket to the server's live WebRTC endpoint relays
 * its signaling messages. Control flows from activate (build the page) to begin (check permission,
 * look up the server off the main thread), then openSocket, then talk.start in the page; messages
 * then pass through talk.receive and Bridge.send. Each session is identified by the current
 * sequence value; end bumps it, so any callback carrying an older id is ignored. Most state
 * changes are routed onto the main thread through onMain, and close is terminal.
 */
package com.fenberix.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// WebRTC stays in the WebView; the native WebSocket carries only validated
// offers/candidates within an explicitly held Talk session.
class FrigateTalkController(
    private val context: Context,
    private val server: FrigateServer,
    private val camera: String,
    private val stream: String,
    private val allowed: () -> Boolean,
    private val requestPermission: () -> Unit
) : LiveCameraTalk {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The lookup must run off the main thread, which check enforces. It reloads the stored servers
     * and accepts one only if exactly one entry matches and the camera source is still allowed.
     * When the gate invalidates a held session, the session is ended.
     */
    private val source = FrigateTalkSourceGate(
        lookup = {
            check(Looper.myLooper() != Looper.getMainLooper())
            val nativeKey = CameraArrangement.key("frigate", server.baseUrl, camera)
            // Only a single unambiguous match of the stored server is accepted.
            FrigateServerStore(context).load().singleOrNull {
                // The token is not compared, so a changed token still matches, and openSocket then
                // uses the token from the freshly loaded entry.
                it.id == server.id && it.baseUrl == server.baseUrl &&
                    it.username == server.username && it.localRoute == server.localRoute
            }?.takeIf { CameraWidgetSources.allowed(context, nativeKey) }
        },
        observe = { changed -> observeSource(changed) },
        deliver = { run -> onMain(run) },
        invalidated = { if (holding) end() }
    )
    /**
     * ready means the synthetic talk page has finished loading into the current view. active spans
     * activate to pause, and closed never resets.
     */
    private var web: WebView? = null
    private var http: OkHttpClient? = null
    private var socket: WebSocket? = null
    private var ready = false
    private var active = false
    private var closed = false
    /**
     * holding marks a begun session; talking becomes true only after the script reports active
     * audio.
     */
    private var holding = false
    private var talking = false
    /**
     * Session id counter, incremented by both begin and end so that stale callbacks no longer
     * equal it.
     */
    private var sequence = 0
    /**
     * Id of a session the script itself stopped, kept so a later failed(id) from that session is
     * still reported.
     */
    private var stoppedByScript: Int? = null
    /**
     * Arguments are availability (ready, active and not closed), whether talking, and an optional
     * string resource message.
     */
    override var onChanged: ((Boolean, Boolean, Int?) -> Unit)? = null
    /**
     * Posted by begin to cap a held session at 30 seconds.
     */
    private val timeout = Runnable { end() }

    override val view: View? get() = web

    /**
     * Returns a Closeable that watches the encrypted config files and three preference files,
     * calling changed on any relevant edit.
     */
    private fun observeSource(changed: () -> Unit): Closeable {
        val names = setOf("frigate-servers.enc", "tv-config.enc")
        val watcher = object : FileObserver(
            context.noBackupFilesDir.absolutePath,
            FileObserver.CLOSE_WRITE or FileObserver.MOVED_FROM or FileObserver.MOVED_TO or
                FileObserver.CREATE or FileObserver.DELETE or FileObserver.DELETE_SELF or
                FileObserver.MOVE_SELF
        ) {
            override fun onEvent(event: Int, path: String?) {
                // A null path is treated as a change. A name with a .new suffix also counts as one
                // of the watched files.
                if (path == null || names.any { path == it || path == "$it.new" }) changed()
            }
        }
        val preferences = listOf(
            "fenberix-settings", "fenberix-native", "fenberix-free-cameras"
        ).map { context.getSharedPreferences(it, Context.MODE_PRIVATE) }
        // Indexes 0, 1 and 2 are the settings, native and free-cameras files. Any change in
        // free-cameras counts, as does a null key. Only the listed keys count in the other two
        // files.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { changedPrefs, key ->
            if (key == null || changedPrefs == preferences[2] ||
                (changedPrefs == preferences[0] &&
                    key in setOf("hiddenSourceCameras", "cameraDisplayOrder", "biometricLock")) ||
                (changedPrefs == preferences[1] &&
                    (key.startsWith("hiddenCameras:") ||
                        key in setOf("baseUrl", "username", "token")))) changed()
        }
        try {
            watcher.startWatching()
            preferences.forEach { it.registerOnSharedPreferenceChangeListener(listener) }
            return Closeable {
                watcher.stopWatching()
                preferences.forEach { it.unregisterOnSharedPreferenceChangeListener(listener) }
            }
        } catch (error: Exception) {
            watcher.stopWatching()
            preferences.forEach { it.unregisterOnSharedPreferenceChangeListener(listener) }
            throw error
        }
    }

    private fun onMain(run: () -> Unit) {
        // Runs synchronously when already on the main thread, so nested calls such as fail then
        // end execute in order.
        if (Looper.myLooper() == Looper.getMainLooper()) run() else handler.post(run)
    }

    private fun notifyChanged(message: Int? = null) =
        onChanged?.invoke(ready && active && !closed, talking, message)

    /**
     * Resuming only re-enables the view. If createView throws, the partly built view is torn down
     * and a failure is reported.
     */
    override fun activate() = onMain {
        if (closed) return@onMain
        active = true
        if (web == null) try {
            createView()
        } catch (error: Exception) {
            web?.removeJavascriptInterface("TalkBridge")
            web?.destroy()
            web = null
            ready = false
            fail()
            return@onMain
        }
        web?.onResume()
        notifyChanged()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createView() {
        web = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // Combined with the empty intercepted responses, the page cannot fetch anything, so
            // the script must be inlined.
            settings.blockNetworkLoads = true
            settings.domStorageEnabled = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            addJavascriptInterface(Bridge(), "TalkBridge")
            webViewClient = object : WebViewClient() {
                // Every navigation is cancelled, keeping the page on its synthetic origin.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ) = true
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
                ) = WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    ByteArrayInputStream(ByteArray(0))
                )
                override fun onPageFinished(view: WebView, url: String) {
                    // The view identity check ignores late callbacks from a view that has already
                    // been replaced or destroyed.
                    if (!closed && view === web && url == "$ORIGIN/talk") {
                        ready = true
                        notifyChanged()
                    }
                }
            }
            webChromeClient = object : WebChromeClient() {
                // The grant requires a held session, the page origin, exactly one audio capture
                // resource, and the app's own RECORD_AUDIO permission. A request for audio plus
                // video fails contentEquals and is denied.
                override fun onPermissionRequest(request: PermissionRequest) = onMain {
                    val requestedResources = request.resources ?: emptyArray()
                    if (holding && source.held && active && !closed && allowed() &&
                        request.origin.toString().trimEnd('/') == ORIGIN &&
                        requestedResources.contentEquals(arrayOf(
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE
                        )) &&
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                    ) request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    else request.deny()
                }
            }
        }
        val script = context.assets.open("frigate-talk.js")
            .bufferedReader().use { it.readText() }
        // The base URL gives the page the ORIGIN that onPageFinished and the permission check
        // expect. The page stops talking whenever it is hidden or unloaded.
        web?.loadDataWithBaseURL(
            "$ORIGIN/talk",
            """<!doctype html><meta name="viewport" content="width=device-width"><script>
            $script
            const talk = createFrigateTalk(TalkBridge,
              () => navigator.mediaDevices.getUserMedia({audio:true,video:false}),
              () => new RTCPeerConnection({iceServers:[],bundlePolicy:'max-bundle'}), window);
            document.addEventListener('visibilitychange', () => { if(document.hidden) talk.stop(); });
            window.addEventListener('pagehide', () => talk.stop());
            </script>""",
            "text/html",
            "UTF-8",
            null
        )
    }

    override fun begin() = onMain {
        if (!active || !ready || closed || holding) return@onMain
        // The stream must be 1 to 200 characters with no control characters, and a blank camera
        // fails immediately.
        if (!allowed() || DemoMode.active ||
            camera.isBlank() || stream.length !in 1..200 ||
            stream.any { it.isISOControl() }) { fail(); return@onMain }
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Ends any session and asks for permission. onMicrophonePermissionResult only ends and
            // notifies again, so the user has to press begin again.
            end()
            notifyChanged(R.string.frigate_talk_permission)
            requestPermission()
            return@onMain
        }
        holding = true
        stoppedByScript = null
        // For example, if sequence is 4, this session is 5. A later end makes it 6, so callbacks
        // tagged 5 are dropped.
        val id = ++sequence
        handler.postDelayed(timeout, 30_000)
        // The result arrives via deliver on the main thread, and the session is rechecked because
        // it may have ended during the lookup.
        source.begin { fetchedServer ->
            if (holding && id == sequence && source.held && active && !closed) {
                if (allowed() && fetchedServer != null) openSocket(id, fetchedServer)
                else fail()
            }
        }
    }

    private fun openSocket(id: Int, current: FrigateServer) {
        if (!(holding && id == sequence && source.held && active && !closed && allowed())) {
            return
        }

        try {
            val path = current.baseUrl.trimEnd('/').toHttpUrl().newBuilder()
                .addPathSegments("live/webrtc/api/ws")
                .addQueryParameter("src", stream)
                .build()
            // Redirects and retries are off, and the connect timeout is 8 seconds.
            val validationClient = OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .addInterceptor(DemoMode.networkGuard)
                .connectTimeout(8, TimeUnit.SECONDS)
                .addInterceptor(LocalRouteInterceptor.create(
                    context, current.baseUrl, current.localRoute, current.token,
                    "/api/version"
                ))
                .build()
            // The client is stored before the recheck so that end() can cancel its work.
            http = validationClient
            if (!(holding && id == sequence && source.held && active && !closed && allowed())) {
                end(); return
            }
            val client = checkNotNull(http)
            val request = Request.Builder().url(path).apply {
                if (current.token.isNotBlank()) {
                    header("Authorization", "Bearer ${current.token}")
                }
            }.build()
            socket = client.newWebSocket(request, object : WebSocketListener() {
                // talk.start runs only for the still-current session; otherwise the new connection
                // is cancelled.
                override fun onOpen(connection: WebSocket, response: Response) = onMain {
                    if (holding && id == sequence && source.held && active && !closed && allowed()) {
                        web?.evaluateJavascript("talk.start($id)", null)
                    } else connection.cancel()
                }

                override fun onMessage(connection: WebSocket, text: String) = onMain {
                    if (!holding || id != sequence) return@onMain
                    // Messages longer than 262144 characters fail the session. JSONObject.quote
                    // turns the text into a valid JavaScript string literal.
                    if (!source.held || !allowed() ||
                        text.length > 256 * 1024
                    ) fail()
                    else web?.evaluateJavascript("talk.receive($id,${JSONObject.quote(text)})", null)
                }

                override fun onClosing(connection: WebSocket, code: Int, reason: String) {
                    // 1005 is a reserved status that must not be sent in a close frame, so it is
                    // answered with 1000.
                    connection.close(if (code == 1005) 1000 else code, null)
                    onMain { if (holding && id == sequence) fail() }
                }

                override fun onFailure(
                    connection: WebSocket,
                    throwable: Throwable,
                    response: Response?
                ) = onMain { if (holding && id == sequence) fail() }

                override fun onClosed(connection: WebSocket, code: Int, reason: String) =
                    onMain { if (holding && id == sequence) fail() }
            })
        } catch (error: Exception) {
            fail()
        }
    }

    /**
     * On the main thread, end's plain notification arrives before the one carrying the failure
     * message.
     */
    private fun fail() {
        end()
        notifyChanged(R.string.frigate_talk_failed)
    }

    /**
     * Safe to repeat. Bumping sequence invalidates every pending socket, lookup and script
     * callback for the old session.
     */
    override fun end(): Unit = onMain {
        holding = false
        talking = false
        stoppedByScript = null
        sequence++
        handler.removeCallbacks(timeout)
        source.stop()
        socket?.cancel()
        socket = null
        http?.dispatcher?.cancelAll()
        http?.connectionPool?.evictAll()
        http = null
        // talk exists only once the page has loaded.
        if (ready) web?.evaluateJavascript("talk.stop()", null)
        notifyChanged()
    }

    override fun onMicrophonePermissionResult() = onMain {
        end()
        notifyChanged(R.string.frigate_talk_permission)
    }

    override fun pause() = onMain {
        active = false
        end()
        web?.onPause()
    }

    /**
     * onChanged is cleared only after the final unavailable notification has been delivered.
     */
    override fun close() = onMain {
        if (closed) return@onMain
        closed = true
        active = false
        end()
        source.close()
        web?.removeJavascriptInterface("TalkBridge")
        web?.destroy()
        web = null
        ready = false
        notifyChanged()
        onChanged = null
    }

    /**
     * The page calls these on a WebView background thread, hence onMain. Each method acts only on
     * the current session id.
     */
    private inner class Bridge {
        @JavascriptInterface
        fun send(id: Int, value: String) = onMain {
            if (holding && id == sequence) {
                // Only parseable offer or candidate messages are forwarded. Bad JSON, a missing
                // socket, or a rejected send fails the session.
                if (!source.held || !allowed() || value.length > 256 * 1024 ||
                    !runCatching {
                        JSONObject(value).optString("type") in setOf("webrtc/offer", "webrtc/candidate")
                    }.getOrDefault(false) ||
                    socket?.send(value) != true
                ) fail()
            }
        }

        @JavascriptInterface
        fun stopped(id: Int) = onMain {
            if (holding && id == sequence) {
                // For id 7, end makes sequence 8, and stoppedByScript is set to 7 so that a
                // following failed(7) still reports failure.
                end()
                if (!closed && !holding && sequence == id + 1) stoppedByScript = id
            }
        }

        @JavascriptInterface
        fun failed(id: Int) = onMain {
            when {
                holding && id == sequence -> fail()
                stoppedByScript == id -> fail()
            }
        }

        @JavascriptInterface
        fun active(id: Int) = onMain {
            if (holding && id == sequence) {
                if (!source.held || !active || closed || !allowed()) {
                    end()
                } else {
                    talking = true
                    notifyChanged(R.string.frigate_talk_active)
                }
            }
        }
    }

    companion object {
        /**
         * A synthetic https origin shared by the page base URL, the load check and the permission
         * origin check.
         */
        private const val ORIGIN = "https://appassets.androidplatform.net"
    }
}
