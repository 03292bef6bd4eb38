/*
 * Serves the demo NVR as HTTP over loopback. An accept thread hands each connection to a pool of
 * four daemon workers. Each worker reads one request with DemoNvrHttp, allows only GET and HEAD,
 * matches the path segments in route and turns failures into status codes. Every read or change of
 * the DemoSession runs inside synchronized(session), and so do refresh() and start(). As a result,
 * `created` and `lastAlert` are only used under that lock. Event start times come from session
 * timestamps, anchored at the server's start or at the moment a generated alert was created.
 */
package com.fenberix.app

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.Executors
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

/**
 * The demo's NVR: serves on loopback, under a random path prefix, the Frigate API calls the app
 * makes (config, events with their snapshots and clips, latest frames, recording clips and
 * snapshots, the demo live stream) from the bundled demo clips and a DemoSession. A new alert is
 * added to the session when events are read 35 s or more after the previous one.
 */
class DemoNvrServer(context: Context) : DemoNvrBackend {
    private val assets = DemoNvrAssets(context)
    private val session = DemoSession()
    private val server = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    private val host = "127.0.0.1:${server.localPort}"
    /**
     * 12 random bytes written as 24 hex digits. They are handed to DemoNvrHttp.read with the host
     * for every request.
     */
    private val prefix = "/demo-" + ByteArray(12).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
    override val baseUrl = "http://$host$prefix"
    /**
     * Anchor time for every event that is not a generated alert (see start()).
     */
    private val origin = System.currentTimeMillis()
    /**
     * Id of a generated alert mapped to the wall-clock millis when it was created. Read by start()
     * and written by refresh(), both under the session lock.
     */
    private val created = mutableMapOf<Int, Long>()
    /**
     * Starts at construction time, so the first generated alert comes no earlier than 35 s after
     * the server starts. elapsedRealtime does not follow wall-clock changes.
     */
    private var lastAlert = SystemClock.elapsedRealtime()
    private val workers = Executors.newFixedThreadPool(4) { Thread(it, "demo-nvr").apply { isDaemon = true } }

    init {
        Thread({
            while (!server.isClosed) {
                // Once close() closes the socket, accept() throws and the loop ends through break.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                workers.execute { serve(client) }
            }
        }, "demo-nvr-accept").apply { isDaemon = true }.start()
    }

    /**
     * For example, a zone named Garden with id 2 gives "garden_3". Ids count from 0 but names
     * count from 1.
     */
    private fun name(camera: DemoCamera) = "${camera.zone.name.lowercase()}_${camera.id + 1}"

    /**
     * serve() answers an unknown name's IllegalArgumentException with 404.
     */
    private fun camera(name: String) =
        session.cameras.firstOrNull { name(it) == name } ?: throw IllegalArgumentException("Not a demo camera")

    private fun clip(media: String) = assets.clips.getValue(media.removePrefix("asset:///demo/").removeSuffix(".mp4"))

    /** Seconds since the epoch at which an event started: generated alerts count from their creation. */
    private fun start(event: DemoEvent) = session.timestampMillis(event, created[event.id] ?: origin) / 1000.0

    /**
     * A window that ends now, because the focus is the current time.
     */
    override fun recordingRange(camera: String): Pair<Long, Long> = recordingRangeAt(camera, System.currentTimeMillis() / 1000.0)

    /** The clip-long window that starts at focus, moved back so that it never ends after now. */
    override fun recordingRangeAt(camera: String, focus: Double): Pair<Long, Long> {
        // The length is the camera's current clip duration rounded up, so 12.4 s gives 13.
        val length = ceil(synchronized(session) { clip(session.media(camera(camera).id)) }.duration).toLong()
        // For example, with a length of 13 and now at 1005, focus 1000 gives 992..1005. With now
        // at 2000 it gives 1000..1013.
        val end = minOf(focus.toLong() + length, System.currentTimeMillis() / 1000)
        return end - length to end
    }

    override fun liveUrl(stream: String): String {
        // Called only to check the name: an unknown stream throws before a URL is built.
        camera(stream)
        return "$baseUrl/live/$stream.mp4"
    }

    override fun move(camera: String, direction: String) = synchronized(session) { session.move(camera(camera).id, direction) }

    override fun close() {
        // Closing the socket makes the accept thread leave its loop. shutdownNow interrupts
        // requests still being served.
        server.close()
        workers.shutdownNow()
    }

    /** Adds one alert when the last one is 35 s old or more. */
    private fun refresh() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastAlert < 35_000L) return
        // Updated even when no new alert results, so the next attempt again waits 35 s.
        lastAlert = now
        val count = session.generatedCount
        val event = session.newAlert()
        // newAlert may return an event without generating one. Only a rise in generatedCount marks
        // a new alert, and only that alert gets a creation time.
        if (session.generatedCount > count) created[event.id] = System.currentTimeMillis()
    }

    /**
     * `use` closes the socket after the single request, so each connection carries one request.
     */
    private fun serve(socket: Socket) = socket.use {
        try {
            val request = DemoNvrHttp.read(socket, host, prefix, baseUrl)
            if (request.method != "GET" && request.method != "HEAD") throw DemoNvrHttp.Failure(405)
            // "/api/events" splits into ["api", "events"], which route matches.
            route(socket, request, request.path.removePrefix("/").split('/'))
        } catch (failure: DemoNvrHttp.Failure) {
            // Writing the status can itself fail on a broken socket. runCatching drops that second
            // failure.
            runCatching { DemoNvrHttp.response(socket, failure.status) }
        } catch (_: IllegalArgumentException) {
            runCatching { DemoNvrHttp.response(socket, 404) }
        } catch (_: Exception) {
            runCatching { DemoNvrHttp.response(socket, 500) }
        }
    }

    private fun route(socket: Socket, request: DemoNvrHttp.Request, parts: List<String>) {
        // json and jpeg send headers only for HEAD. mp4 passes the whole request to
        // DemoNvrHttp.media.
        val head = request.method == "HEAD"
        fun json(value: Any) = DemoNvrHttp.response(socket, 200, value.toString().toByteArray(), head = head)
        fun jpeg(bytes: ByteArray) = DemoNvrHttp.response(socket, 200, bytes, "image/jpeg", head)
        fun mp4(media: String) = DemoNvrHttp.media(socket, request, clip(media).bytes, "video/mp4")
        when {
            parts == listOf("api", "config") -> json(config())
            parts == listOf("api", "events") -> json(events(request.query))
            // For example "api/events/demo-7/clip.mp4".
            parts.size == 4 && parts[1] == "events" -> {
                // Strips the "demo-" that events() puts on ids. A bare number is accepted too.
                val id = parts[2].removePrefix("demo-").toIntOrNull() ?: throw DemoNvrHttp.Failure(404)
                val media = synchronized(session) { session.eventMedia(id) }
                when (parts[3]) {
                    "snapshot.jpg", "thumbnail.jpg" -> jpeg(assets.poster(clip(media), DemoPose()))
                    "clip.mp4" -> mp4(media)
                    else -> throw DemoNvrHttp.Failure(404)
                }
            }
            // Serves the camera's whole current clip as its live stream.
            parts.size == 2 && parts[0] == "live" && parts[1].endsWith(".mp4") ->
                mp4(synchronized(session) { session.media(camera(parts[1].removeSuffix(".mp4")).id) })
            // Any first segment matches, for example "api/garden_3/latest.jpg". The frame uses the
            // camera's current pose.
            parts.size == 3 && parts[2] == "latest.jpg" -> {
                val (media, pose) = synchronized(session) { camera(parts[1]).id.let { session.media(it) to session.pose(it) } }
                jpeg(assets.poster(clip(media), pose))
            }
            // The start and end values are not read: the camera's whole current clip is served.
            parts.size == 7 && parts[2] == "start" && parts[4] == "end" && parts[6] == "clip.mp4" ->
                mp4(synchronized(session) { session.media(camera(parts[1]).id) })
            parts.size == 5 && parts[2] == "recordings" && parts[4] == "snapshot.webp" -> {
                val (media, pose) = synchronized(session) { camera(parts[1]).id.let { session.media(it) to session.pose(it) } }
                val clip = clip(media)
                val retriever = assets.retriever(clip)
                try {
                    // The requested second wraps around the clip's whole seconds: 1005 with a 13 s
                    // clip gives frame 4. coerceAtLeast(1) keeps a clip shorter than one second
                    // from dividing by zero.
                    jpeg(assets.frame(retriever, (parts[3].toLong() % clip.duration.toLong().coerceAtLeast(1)).toDouble(), pose))
                } finally {
                    // Released on every path, including a failed frame.
                    retriever.release()
                }
            }
            else -> throw DemoNvrHttp.Failure(404)
        }
    }

    private fun config() = JSONObject().put("cameras", JSONObject().apply {
        // Only visible cameras are listed, but routes resolve any session camera by name.
        synchronized(session) { session.visibleCameras }.forEach { camera ->
            put(name(camera), JSONObject()
                .put("enabled", true)
                .put("detect", JSONObject().put("enabled", true))
                .put("record", JSONObject().put("enabled", true))
                .put("snapshots", JSONObject().put("enabled", true)))
        }
    })

    /** Frigate's event query: cameras (or camera), labels, sub_labels (a camera name clue), after, before, limit. */
    private fun events(query: Map<String, String>): JSONArray {
        // "garden_3,all," gives {"garden_3"}. Empty values and "all" mean no filter.
        fun pick(key: String) = query[key].orEmpty().split(',').filter { it.isNotEmpty() && it != "all" }.toSet()
        // An unknown camera name throws, so the whole query gets 404.
        val cameras = (pick("cameras") + pick("camera")).map { camera(it).id }.toSet()
        val labels = pick("labels")
        val after = query["after"]?.toDouble() ?: Double.NEGATIVE_INFINITY
        val before = query["before"]?.toDouble() ?: Double.POSITIVE_INFINITY
        // Without a limit, at most 100 events are returned.
        val limit = query["limit"]?.toInt() ?: 100
        val thumbnails = query["include_thumbnails"] == "1"
        val events = synchronized(session) {
            // Each events read may add an alert first, under the same lock as the filtering.
            refresh()
            // A single camera is passed on to the session's filter. With several cameras, the
            // filter step after this does the work.
            session.filteredEvents(cameraId = cameras.singleOrNull(), name = query["sub_labels"], cameraName = { name(session.camera(it)) })
                .filter { (cameras.isEmpty() || it.cameraId in cameras) && (labels.isEmpty() || label(it.kind) in labels) }
                .map { it to start(it) }
                .filter { (_, start) -> start >= after && start <= before }
                .sortedByDescending { it.second }
                .take(limit)
                .map { (event, start) -> Triple(event, start, session.eventMedia(event.id)) }
        }
        // The JSON, including Base64 thumbnails, is built after the lock is released, from the
        // triples collected under it.
        return JSONArray(events.map { (event, start, media) ->
            val clip = clip(media)
            JSONObject()
                .put("id", "demo-${event.id}")
                .put("camera", name(session.camera(event.cameraId)))
                .put("label", label(event.kind))
                .put("start_time", start)
                .put("end_time", start + clip.duration)
                .put("has_clip", true)
                .put("has_snapshot", true)
                .apply { if (thumbnails) put("thumbnail", Base64.encodeToString(assets.poster(clip, DemoPose()), Base64.NO_WRAP)) }
        })
    }

    /**
     * Frigate labels for the demo kinds. A "labels" query therefore has to use person, car or dog.
     */
    private fun label(kind: DemoKind) = when (kind) {
        DemoKind.Person -> "person"
        DemoKind.Vehicle -> "car"
        DemoKind.Animal -> "dog"
    }
}
