/*
 * Fetches camera data for collection widgets: single snapshots, and the newest events of the last
 * 24 hours from "frigate", "shinobi" and "scrypted" targets, with images shrunk to widget size.
 * CollectionWidgetReader registers each repository and HTTP client it opens through track, so a
 * close from another thread cancels them and makes the next checkOpen throw
 * InterruptedIOException. events handles "frigate" choices grouped by server, then "shinobi" and
 * "scrypted" choices. It filters every event through eligible and trims the result with latest. A
 * choice that errors is added to the failed keys rather than aborting the whole read.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray

/**
 * Re-encodes a widget image as a JPEG of at most 640x360, keeping its shape: the widgets decode it
 * at half size into a 320x180 budget. Throws when the bytes are no image.
 */
internal fun normalizedWidgetJpeg(bytes: ByteArray): ByteArray {
    val source = requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    // Never upscales, and the tighter side sets the scale: 1920x1080 gives min(1, 0.333, 0.333),
    // so 640x360, while 1000x2000 gives 0.18, so 180x360.
    val scale = minOf(1f, 640f / source.width, 360f / source.height)
    // Each side is kept at least 1 pixel, so a 10000x1 strip becomes 640x1 rather than a zero
    // height.
    val scaled = Bitmap.createScaledBitmap(
        source,
        (source.width * scale).toInt().coerceAtLeast(1),
        (source.height * scale).toInt().coerceAtLeast(1),
        true
    )
    try {
        return ByteArrayOutputStream().also { check(scaled.compress(Bitmap.CompressFormat.JPEG, 85, it)) }.toByteArray()
    } finally {
        // createScaledBitmap can return the source itself when the size is unchanged, so the
        // identity check keeps one bitmap from being recycled twice.
        if (scaled !== source) scaled.recycle()
        source.recycle()
    }
}

internal class CollectionWidgetReader(private val context: Context) : Closeable {
    private val monitor = Any()
    /**
     * Everything registered by track, closed together by close; entries are never removed before
     * then.
     */
    private val resources = mutableListOf<Closeable>()
    /**
     * Volatile, so a close on another thread is seen by the read loop and by the Frigate callback.
     */
    @Volatile private var closed = false

    fun snapshot(key: String): ByteArray? {
        checkOpen()
        // The second checkOpen throws away a snapshot that finished after close.
        return track(CameraWidgetSnapshots(context)).use { it.fetch(key) }.also { checkOpen() }
    }

    fun events(choices: List<WidgetChoice>, access: Map<String, String?>, now: Long): CollectionWidgetEventResult {
        checkOpen()
        val events = mutableListOf<CollectionWidgetItem>()
        val failedKeys = mutableSetOf<String>()
        // The window is in seconds, clamped at zero: now = 90,000,000 ms gives 3,600.0 to
        // 90,000.0.
        val eventStart = (now - TimeUnit.HOURS.toMillis(24)).coerceAtLeast(0) / 1000.0
        val eventEnd = now / 1000.0
        val eventChoices = choices.filter { access[it.key] != null && CameraWidgetSources.allowed(context, it.key) && CollectionWidgetSources.eventCapable(context, it.key) }
        // Choices that cannot produce events count as failed straight away.
        failedKeys.addAll(choices.map { it.key } - eventChoices.map { it.key }.toSet())
        // Choices are grouped by server base URL, so each server record is loaded once and a
        // missing record fails the whole group.
        eventChoices.filter { cameraWidgetTarget(it.key)?.source == "frigate" }.groupBy { cameraWidgetTarget(it.key)!!.server }.forEach { (server, source) ->
            checkOpen()
            try {
                // first() throws if no stored server matches, which marks every choice for that
                // server failed.
                val owner = FrigateServerStore(context).load().first { it.baseUrl == server }
                for (choice in source) {
                    checkOpen()
                    try {
                        val remote = frigateEvents(owner, choice, eventStart, eventEnd)
                        try {
                            for (event in remote) {
                                if (!eligible(event, now)) continue
                                val qualified = event.copy(id = owner.qualify(event.id), camera = owner.qualify(event.camera))
                                // A thumbnail that fails to compress or normalize leaves the item
                                // without one, but the event is kept.
                                val thumbnail = event.thumbnail?.let { bitmap -> runCatching {
                                    val bytes = ByteArrayOutputStream().also { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)) }.toByteArray()
                                    normalizedWidgetJpeg(bytes)
                                }.getOrNull() }
                                events += CollectionWidgetItem(choice.key, choice.name, thumbnail, (1000 * qualified.startTime!!).toLong(), qualified, access[choice.key]!!)
                            }
                        } finally {
                            // The bitmaps decoded by the native API are recycled here even on
                            // error; items hold their own JPEG bytes.
                            remote.forEach { it.thumbnail?.recycle() }
                        }
                    } catch (error: Exception) {
                        // A camera that could not be read is marked as failed.
                        checkOpen()
                        failedKeys += choice.key
                    }
                }
            } catch (error: Exception) {
                // checkOpen runs before any failure is recorded, so an error caused by close,
                // including the one rethrown by the inner catch, leaves events as cancellation
                // instead of a failed key.
                checkOpen()
                failedKeys += source.map { it.key }
            }
        }
        // Only cameras without reolink or dahua data are looked up; a choice missing from this map
        // fails in requireNotNull.
        val providers = ProviderRepository.cameras(context).filter { it.reolink == null && it.dahua == null }.associateBy { it.key }
        eventChoices.filter { cameraWidgetTarget(it.key)?.source in setOf("shinobi", "scrypted") }.forEach { widgetChoice ->
            checkOpen()
            try {
                val source = requireNotNull(providers[widgetChoice.key])
                track(ProviderRepository()).use { repository ->
                    val capabilities = repository.capabilities(source)
                    // A source with neither events nor recordings throws, which the catch records
                    // as a failed key.
                    require(capabilities.events || capabilities.recordings)
                    checkOpen()
                    val page = repository.history(source, eventStart, eventEnd)
                    // A truncated or partial page is still used, but the choice is reported
                    // failed.
                    if (page.truncated || page.recordingsUnavailable) failedKeys += widgetChoice.key
                    (page.events + page.recordings.filter { it.label != "recording" }).forEach { item ->
                        val event = item.native(source.qualifiedId)
                        // Items are converted with the source's qualified id, and only eligible
                        // ones are kept, with their start turned from seconds to milliseconds.
                        if (eligible(event, now)) events += CollectionWidgetItem(widgetChoice.key, widgetChoice.name, null, (event.startTime!! * 1000).toLong(), event, access[widgetChoice.key]!!)
                    }
                }
            } catch (error: Exception) {
                checkOpen()
                failedKeys += widgetChoice.key
            }
        }
        checkOpen()
        // latest keeps at most two items even when several cameras reported.
        return CollectionWidgetEventResult(latest(events), failedKeys)
    }

    private fun eligible(event: NativeEvent, now: Long): Boolean {
        val start = event.startTime ?: return false
        // Start is in seconds and is compared against the window in milliseconds: with now =
        // 100,000,000, a start of 10,000 s is 10,000,000 ms, below 13,600,000, so it is rejected.
        // An end before the start is also rejected.
        if (!start.isFinite() || start < 0 || start * 1000 < now - TimeUnit.HOURS.toMillis(24) || start * 1000 > now || event.endTime?.let { !it.isFinite() || it < start } == true) return false
        // The final decision goes to PremiumRuntime.history with the start in milliseconds.
        return PremiumRuntime.history(context, (start * 1000).toLong(), false)
    }

    private fun frigateEvents(server: FrigateServer, choice: WidgetChoice, start: Double, end: Double): List<NativeEvent> {
        val camera = requireNotNull(cameraWidgetTarget(choice.key)).camera
        // Retries and redirects are off, and the whole call is bounded at 20 s.
        val builder = OkHttpClient.Builder().retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).callTimeout(20, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).addInterceptor(FrigateSessionInterceptor.create(context, server))
        if (server.localRoute != null) builder.addInterceptor(LocalRouteInterceptor.create(context, server.baseUrl, server.localRoute, server.token, "/api/version"))
        val client = track(builder.addNetworkInterceptor(Interceptor { chain ->
            checkOpen()
            var request = chain.request()
            // Forces limit=2 on the events request, so the body check below can require at most
            // two entries.
            if (request.url.encodedPath.endsWith("/api/events")) request = request.newBuilder().url(request.url.newBuilder().setQueryParameter("limit", "2").build()).build()
            val response = chain.proceed(request)
            if (!response.isSuccessful || !request.url.encodedPath.endsWith("/api/events")) return@Interceptor response
            try {
                val body = requireNotNull(response.body)
                val type = body.contentType()
                // The body is read through bridgeRead with a 2 MiB cap. Any parse error, an array
                // longer than two, or an entry for another camera becomes an IOException and
                // closes the response.
                val array = JSONArray(String(body.byteStream().use { bridgeRead(it, 2 * 1024 * 1024) }, Charsets.UTF_8))
                require(array.length() <= 2)
                for (index in 0 until array.length()) require(array.getJSONObject(index).optString("camera") == camera)
                // Only the newest events inside the window keep a (normalized) thumbnail.
                val selected = (0 until array.length()).filter { array.getJSONObject(it).optDouble("start_time") in start..end }.sortedByDescending { array.getJSONObject(it).optDouble("start_time") }.take(2).toSet()
                for (index in 0 until array.length()) {
                    val event = array.getJSONObject(index)
                    // Every thumbnail is stripped first. Only a selected entry whose text is 1 to
                    // 350,000 characters and whose decoded size is at most 256 KiB gets one back,
                    // and a failed re-encode leaves it without one.
                    val thumbnail = event.optString("thumbnail"); event.remove("thumbnail")
                    if (index !in selected || thumbnail.length !in 1..350_000) continue
                    runCatching {
                        val bytes = Base64.decode(thumbnail, Base64.DEFAULT); require(bytes.size <= 256 * 1024)
                        event.put("thumbnail", Base64.encodeToString(normalizedWidgetJpeg(bytes), Base64.NO_WRAP))
                    }
                }
                // The rewritten array replaces the body with the original content type, so the
                // Frigate API parses the trimmed data.
                response.newBuilder().body(array.toString().toResponseBody(type)).build()
            } catch (error: Exception) { response.close(); throw IOException("Widget metadata rejected", error) }
        }).build())
        val latch = CountDownLatch(1); val outcome = AtomicReference<Result<List<NativeEvent>>>()
        // If the callback arrives after close, its bitmaps are recycled and no outcome is stored;
        // the latch is released either way.
        FrigateNativeApi(server.baseUrl, client).loadEvents(server.token, camera, start, end) { result -> if (closed) result.getOrNull()?.forEach { it.thumbnail?.recycle() } else outcome.set(result); latch.countDown() }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(25)
        // Waits in 100 ms steps so a close is noticed quickly. The 25 s deadline cancels all calls
        // and throws SocketTimeoutException.
        while (!latch.await(100, TimeUnit.MILLISECONDS)) { checkOpen(); if (System.nanoTime() >= deadline) { client.dispatcher.cancelAll(); throw SocketTimeoutException() } }
        checkOpen()
        // The checkOpen above throws before an unset outcome can reach requireNotNull.
        return requireNotNull(outcome.get()).getOrThrow()
    }
    /**
     * Duplicates by key, id, camera and start are dropped, then the two newest by start are
     * returned.
     */
    companion object { internal fun latest(items: List<CollectionWidgetItem>): List<CollectionWidgetItem> = items.distinctBy { listOf(it.key, it.event?.id, it.event?.camera, it.event?.startTime) }.sortedByDescending { it.event?.startTime }.take(2) }
    private fun checkOpen() { if (closed || Thread.currentThread().isInterrupted) throw InterruptedIOException("Widget read cancelled") }
    /**
     * A value registered after close is closed at once and the caller is cancelled, so nothing
     * escapes cleanup.
     */
    private fun <T : Closeable> track(value: T): T { synchronized(monitor) { if (closed) { value.close(); throw InterruptedIOException("Widget read cancelled") }; resources += value }; return value }
    private fun track(client: OkHttpClient): OkHttpClient { track(Closeable { client.dispatcher.cancelAll(); client.connectionPool.evictAll() }); return client }
    /**
     * The list is copied and cleared under the lock, then closed outside it; each close failure is
     * ignored so the rest still run.
     */
    override fun close() { val owned = synchronized(monitor) { closed = true; resources.toList().also { resources.clear() } }; owned.forEach { runCatching { it.close() } } }
}
