/*
 * Presents several Frigate servers as one FrigateNativeApi. The constructor validates the server
 * list, gives the superclass the first server's baseUrl, and builds a separate FrigateNativeApi
 * transport with its own HTTP client for each server. Aggregate loads (dashboards, recent events,
 * search) go out to each relevant transport and collect one result per server id in a synchronized
 * map. They call back once, when the last server has answered, with camera and event names
 * qualified by server. Per-item calls (URLs, streams, camera features) find the server with
 * serverFor, strip the name with nativeName, and delegate to that server's transport. A stored
 * per-server selection hides cameras and events that were not chosen.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.WebSocket

/**
 * validatedServers runs inside the superclass constructor argument, so an invalid list throws
 * before any property of this class is initialized.
 */
class MultiFrigateApi(
    servers: List<FrigateServer>,
    client: OkHttpClient,
    context: Context? = null,
) : FrigateNativeApi(validatedServers(servers).first().baseUrl, client) {
    /**
     * The list is copied, so later changes to the caller's list cannot change routing or the
     * completion counts used by the aggregate loads.
     */
    val servers: List<FrigateServer> = servers.toList()
    /**
     * Maps a server baseUrl to its chosen native camera names. It is empty when there is no
     * context or nothing is stored, and an empty map lets everything through in permits.
     */
    private val selection = context?.let { TvProviderStorage.read(it)?.selection }.orEmpty()
    /**
     * Transports are keyed by server id, and api() looks them up with getValue. Each client is
     * derived from the shared one, with a 20 second call timeout and no redirects. The last
     * argument is 1920 in television mode and 640 otherwise.
     */
    private val transports = this.servers.associate { server ->
        server.id to FrigateNativeApi(
            server.baseUrl,
            client.newBuilder()
                  .callTimeout(20, TimeUnit.SECONDS)
                  .followRedirects(false)
                  .followSslRedirects(false)
                .apply {
                    if (context != null) {
                        // Automatic connection retries are turned off only for servers that have a
                        // localRoute.
                        if (server.localRoute != null) {
                            retryOnConnectionFailure(false)
                        }
                        addInterceptor(
                            FrigateSessionInterceptor.create(context, server),
                        )
                        // Added after the session interceptor, so OkHttp runs the session
                        // interceptor first on each request.
                        addInterceptor(
                            LocalRouteInterceptor.create(
                                context,
                                server.baseUrl,
                                server.localRoute,
                                server.token,
                                "/api/version",
                            ),
                        )
                    }
                }
                  .build(),
            server.localRoute,
            if (context != null && TelevisionMode.enabled(context)) 1920 else 640,
        )
    }

    /**
     * A server with no selection entry allows every camera. For example, with the entry {"front"},
     * "front" passes and "back" is hidden.
     */
    private fun permits(server: FrigateServer, native: String): Boolean =
        selection[server.baseUrl]?.contains(native) ?: true

    // Qualified names look like "@<server id>:<native name>"; unqualified names belong to the legacy server.
    fun serverFor(value: String): FrigateServer = if (value.startsWith("@")) {
        // Ids are validated to contain no ':', so at most one server's "@id:" prefix can match. An
        // unknown id throws IllegalStateException.
        this.servers.firstOrNull { value.startsWith("@${it.id}:") } ?: error("Unknown Frigate source")
    } else {
        // Unqualified names go to the single legacy server. If no server is marked legacy, this
        // throws.
        this.servers.firstOrNull { it.legacy } ?: error("Missing Frigate source")
    }

    fun nativeName(value: String): String {
        val server = serverFor(value)
        // For example, "@b:garage" becomes "garage", while an unqualified "garage" is returned
        // unchanged.
        return if (value.startsWith("@")) value.removePrefix("@${server.id}:") else value
    }

    /**
     * Lock for dashboardGeneration and for writes to unavailable. Each dashboard load takes the
     * next generation number, so only the newest load may update unavailable.
     */
    private val dashboardState = Any()
    private var dashboardGeneration = 0L
        private set
    private fun api(server: FrigateServer): FrigateNativeApi = transports.getValue(server.id)
    fun cameraKey(name: String): String {
        val server = serverFor(name)
        // The key uses the server baseUrl and the native name, not the server id or the qualified
        // name.
        return CameraArrangement.key("frigate", server.baseUrl, nativeName(name))
    }
    @Volatile
    var unavailable: Set<String> = emptySet()
        private set
    fun serverForUrl(value: String): FrigateServer? {
        // Rejects URLs that do not parse or that carry a username or password, so credentials
        // cannot be sent through a server's transport.
        val candidate = value.toHttpUrlOrNull() ?: return null
        if (candidate.username.isNotEmpty() || candidate.password.isNotEmpty()) return null
        // Longer base URLs are tried first, so a nested path wins over its parent. A match needs
        // the same scheme, host and port, and a path equal to the base path or below it at a "/"
        // boundary. For example, base path "/frigate" matches "/frigate/api/x.jpg" but not
        // "/frigatex". A root base trims to "", so any path on that host matches.
        return servers.sortedByDescending { it.baseUrl.length }.firstOrNull { server ->
            val endpoint = server.baseUrl.toHttpUrlOrNull() ?: return@firstOrNull false
            candidate.scheme == endpoint.scheme &&
                candidate.host == endpoint.host &&
                candidate.port == endpoint.port &&
                (candidate.encodedPath == endpoint.encodedPath.trimEnd('/') ||
                    candidate.encodedPath.startsWith(endpoint.encodedPath.trimEnd('/') + "/"))
        }
    }

    /**
     * Qualifies both the event id and the camera name. URL methods that receive the event id can
     * then route it back with serverFor.
     */
    private fun qualify(server: FrigateServer, event: NativeEvent) = event.copy(
        id = server.qualify(event.id),
        camera = server.qualify(event.camera),
    )

    override fun loadDashboard(token: String, callback: (Result<DashboardData>) -> Unit) {
        loadDashboard(liveOnly = false, callback)
    }

    override fun loadLiveDashboard(token: String, callback: (Result<DashboardData>) -> Unit) {
        loadDashboard(liveOnly = true, callback)
    }

    private fun loadDashboard(liveOnly: Boolean, callback: (Result<DashboardData>) -> Unit) {
        // The generation is taken before any request is sent. A later call increments it, which
        // stops this load from writing unavailable.
        val generation = synchronized(dashboardState) { ++dashboardGeneration }
        val results = linkedMapOf<String, Result<DashboardData>>()
        servers.forEach { server ->
            fun done(result: Result<DashboardData>) {
                val finished = synchronized(results) {
                    // synchronized is inline, so this return leaves done. A second callback from
                    // the same server is therefore ignored.
                    if (server.id in results) return
                    results[server.id] = result
                    // The load is complete only when every server has reported. Until then, each
                    // callback only records its result.
                    results.size >= servers.size
                }
                if (!finished) return
                synchronized(dashboardState) {
                    if (generation == dashboardGeneration) {
                        // For example, if server A succeeds and B fails, unavailable becomes
                        // {B.id} while the callback still succeeds with A's cameras. Stale
                        // generations still call back, but they skip this update.
                        unavailable = results.filterValues { it.isFailure }.keys.toSet()
                    }
                }
                // Results are read in server list order, not arrival order, so the merged camera
                // list has a stable order.
                val loaded = servers.mapNotNull { current ->
                    results[current.id]?.getOrNull()?.let { current to it }
                }
                callback(
                    if (loaded.isEmpty()) {
                        // The dashboard fails only if every server failed, and it carries all of
                        // their exceptions.
                        Result.failure(frigateDashboardFailure(results.values.mapNotNull { it.exceptionOrNull() }))
                    } else {
                        // Camera and stream ids are qualified, and friendly names gain " · server
                        // name" only when there are two or more servers. Events are sorted newest
                        // first, and a missing startTime counts as 0.0, which places it last.
                        Result.success(
                            DashboardData(
                                cameras = loaded.flatMap { (server, data) ->
                                    data.cameras.filter { permits(server, it.name) }.map { camera ->
                                        camera.copy(
                                            name = server.qualify(camera.name),
                                            friendlyName = if (servers.size > 1) {
                                                "${camera.friendlyName} · ${server.name}"
                                            } else camera.friendlyName,
                                            streamName = server.qualify(camera.streamName),
                                            tvStreamName = server.qualify(camera.tvStreamName),
                                            liveStreams = camera.liveStreams.map { option ->
                                                option.copy(id = server.qualify(option.id))
                                            },
                                        )
                                    }
                                },
                                events = loaded.flatMap { (server, data) ->
                                    data.events.filter { permits(server, it.camera) }.map { qualify(server, it) }
                                }.sortedByDescending { it.startTime ?: 0.0 },
                            ),
                        )
                    },
                )
            }
            val backend = api(server)
            // Each transport receives its own server's token. The token passed to this class's
            // public methods is ignored.
            if (liveOnly) backend.loadLiveDashboard(server.token, ::done) else backend.loadDashboard(server.token, ::done)
        }
    }
    override fun loadRecentEvents(token: String, callback: (Result<List<NativeEvent>>) -> Unit) {
        loadRecentEvents(activity = false, callback)
    }

    override fun loadActivityEvents(token: String, callback: (Result<List<NativeEvent>>) -> Unit) {
        loadRecentEvents(activity = true, callback)
    }

    /**
     * The activity flag only changes the failure rule. In activity mode a single failing server
     * fails the whole result; otherwise one success is enough.
     */
    private fun loadRecentEvents(activity: Boolean, callback: (Result<List<NativeEvent>>) -> Unit) {
        val results = linkedMapOf<String, Result<List<NativeEvent>>>()
        fun done(server: FrigateServer, result: Result<List<NativeEvent>>) {
            val finished = synchronized(results) {
                if (server.id in results) return
                results[server.id] = result
                results.size >= servers.size
            }
            if (!finished) return
            val loaded = servers.mapNotNull { current -> results[current.id]?.getOrNull()?.let { current to it } }
            callback(
                if (loaded.isNotEmpty() && !(activity && results.values.any(Result<List<NativeEvent>>::isFailure))) {
                    Result.success(loaded.flatMap { (server, events) ->
                        events.filter { permits(server, it.camera) }.map { qualify(server, it) }
                    }.sortedByDescending { it.startTime ?: 0.0 })
                } else {
                    Result.failure(frigateDashboardFailure(results.values.mapNotNull { it.exceptionOrNull() }))
                },
            )
        }
        // Results are filtered and qualified inside done. The flow matches the dashboard load but
        // has no generation tracking.
        servers.forEach { server ->
            api(server).loadRecentEvents(server.token) { done(server, it) }
        }
    }
    override fun loadEvents(
        token: String,
        cameraName: String,
        afterSec: Double,
        beforeSec: Double,
        callback: (Result<List<NativeEvent>>) -> Unit,
    ) {
        val server = serverFor(cameraName)
        // A camera hidden by the selection returns an empty success without making any request.
        if (!permits(server, nativeName(cameraName))) return callback(Result.success(emptyList()))
        api(server).loadEvents(server.token, nativeName(cameraName), afterSec, beforeSec) { result ->
            callback(result.map { events -> events.map { qualify(server, it) } })
        }
    }

    override fun searchEvents(
        token: String,
        search: EventSearch,
        now: Double,
        before: Double?,
        callback: (Result<List<NativeEvent>>) -> Unit,
    ) {
        // When the search names a camera, only that camera's server is queried; otherwise all
        // servers are. The list is never empty, because validation requires at least one server.
        val targets = search.camera?.let { listOf(serverFor(it)) } ?: servers
        val results = linkedMapOf<String, Result<List<NativeEvent>>>()
        targets.forEach { server ->
            val nativeCamera = search.camera?.let(::nativeName)
            // The camera in the search is replaced by its native name, because each transport only
            // knows unqualified names.
            api(server).searchEvents(server.token, search.copy(camera = nativeCamera), now, before) { result ->
                val finished = synchronized(results) {
                    // Here return@searchEvents leaves the transport's callback lambda. A duplicate
                    // result for the same server is dropped.
                    if (results.containsKey(server.id)) return@searchEvents
                    results[server.id] = result.map { events ->
                        events.filter { permits(server, it.camera) }.map { qualify(server, it) }
                    }
                    results.size >= targets.size
                }
                if (!finished) return@searchEvents
                // Any failing target fails the whole search. Otherwise results are merged newest
                // first and cut to 100, so each transport's own limit still applies before the
                // merge.
                callback(if (results.values.any { it.isFailure }) {
                    Result.failure(IOException("Frigate history unavailable"))
                } else Result.success(results.values.flatMap { it.getOrThrow() }
                    .sortedByDescending { it.startTime ?: 0.0 }
                    .take(100))
                )
            }
        }
    }

    /**
     * The version comes from the first server only.
     */
    override fun loadNvrVersion(token: String, callback: (Result<String>) -> Unit) =
        api(servers.first()).loadNvrVersion(servers.first().token, callback)

    override fun loadBitmap(token: String, url: String, callback: (Bitmap?) -> Unit) {
        // URLs that match no configured server get null at once and are never fetched.
        val server = serverForUrl(url) ?: return callback(null)
        api(server).loadBitmap(server.token, url, callback)
    }

    override fun loadGif(token: String, url: String, callback: (Drawable?) -> Unit) {
        val server = serverForUrl(url) ?: return callback(null)
        api(server).loadGif(server.token, url, callback)
    }

    override fun latestFrameUrl(cameraName: String): String =
        api(serverFor(cameraName)).latestFrameUrl(nativeName(cameraName))
    override fun eventSnapshotUrl(eventId: String): String =
        api(serverFor(eventId)).eventSnapshotUrl(nativeName(eventId))
    override fun eventPreviewUrl(eventId: String): String =
        api(serverFor(eventId)).eventPreviewUrl(nativeName(eventId))
    override fun eventClipUrl(eventId: String): String =
        api(serverFor(eventId)).eventClipUrl(nativeName(eventId))
    override fun eventVodUrl(eventId: String): String =
        api(serverFor(eventId)).eventVodUrl(nativeName(eventId))
    override fun recordingClipUrl(cameraName: String, startSec: Long, endSec: Long): String =
        api(serverFor(cameraName)).recordingClipUrl(nativeName(cameraName), startSec, endSec)

    override fun recordingVodUrl(cameraName: String, startSec: Long, endSec: Long, stream: String?): String {
        val server = serverFor(cameraName)
        // A qualified stream must belong to the same server as the camera. An unqualified stream
        // resolves to the legacy server and is checked the same way.
        if (stream != null && serverFor(stream).id != server.id) {
            throw IllegalArgumentException("Mismatched Frigate stream source")
        }
        return api(server).recordingVodUrl(nativeName(cameraName), startSec, endSec, stream?.let(::nativeName))
    }
    override fun recordingSnapshotUrl(cameraName: String, frameTime: Double): String =
        api(serverFor(cameraName)).recordingSnapshotUrl(nativeName(cameraName), frameTime)
    override fun liveMseWebSocketUrl(streamName: String): String =
        api(serverFor(streamName)).liveMseWebSocketUrl(nativeName(streamName))
    override fun openMjpegStream(
        token: String,
        streamName: String,
        onFrame: (Bitmap) -> Unit,
        onError: () -> Unit,
    ): WebSocket {
        val server = serverFor(streamName)
        return api(server).openMjpegStream(server.token, nativeName(streamName), onFrame, onError)
    }

    override fun openMseStream(
        token: String,
        streamName: String,
        onData: (ByteArray) -> Unit,
        onError: () -> Unit,
        audioOnly: Boolean,
        compatibleVideo: Boolean,
    ): WebSocket {
        val server = serverFor(streamName)
        return api(server).openMseStream(
            server.token,
            nativeName(streamName),
            onData,
            onError,
            audioOnly,
            compatibleVideo,
        )
    }

    override fun setCameraFeature(
        token: String,
        cameraName: String,
        feature: String,
        enabled: Boolean,
        callback: (Result<Unit>) -> Unit,
    ) {
        val server = serverFor(cameraName)
        api(server).setCameraFeature(server.token, nativeName(cameraName), feature, enabled, callback)
    }

    companion object {
        /**
         * The rules make routing unambiguous: at least one server, unique ids, and endpoints with
         * no credentials, query or fragment.
         */
        private fun validatedServers(servers: List<FrigateServer>): List<FrigateServer> {
            require(servers.isNotEmpty()) { "Missing Frigate source" }
            require(servers.map { it.id }.toSet().size == servers.size) { "Duplicate Frigate source" }
            val endpoints = servers.map {
                val url = it.baseUrl.toHttpUrlOrNull() ?: throw IllegalArgumentException("Invalid Frigate endpoint")
                require(url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null) {
                    "Invalid Frigate endpoint"
                }
                url.toString().trimEnd('/')
            }
            require(endpoints.toSet().size == servers.size) { "Duplicate Frigate endpoint" }
            // At most one legacy server is allowed, so unqualified names have one owner.
            require(servers.count { it.legacy } <= 1) { "Ambiguous Frigate source" }
            // A ':' in an id would make the "@id:" prefix ambiguous in serverFor and nativeName.
            require(servers.all { it.id.isNotBlank() && ':' !in it.id }) { "Invalid Frigate source" }
            return servers
        }
    }

}
