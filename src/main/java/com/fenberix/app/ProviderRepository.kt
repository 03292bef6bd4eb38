/*
 * Routes camera operations (capabilities, history, accessories, PTZ) to a provider client chosen
 * by which field of ProviderCamera is set: Dahua, Reolink, Shinobi, or otherwise a versioned JSON
 * API reached through camera.url. The companion gathers events for cameras without Reolink or
 * Dahua in parallel under one 25-second deadline, then merges, deduplicates and caps them. Each
 * request registers its client in a synchronized set while it runs, so cancel() on another thread
 * can interrupt in-flight work and close() can tear everything down. The volatile closed flag is
 * checked before and after registration, so a call racing with cancel either fails its check or is
 * registered in time to be cancelled.
 */
package com.fenberix.app

import android.content.Context

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class ProviderRepository : Closeable {
    /**
     * Holds the OkHttp clients of json() calls in flight; cancel and close synchronize on the set
     * while iterating, as synchronizedSet requires.
     */
    private val clients: MutableSet<OkHttpClient> = Collections.synchronizedSet(mutableSetOf())
    private val reolinkClients: MutableSet<ReolinkClient> = Collections.synchronizedSet(mutableSetOf())
    private val dahuaClients: MutableSet<Closeable> = Collections.synchronizedSet(mutableSetOf())
    /**
     * Volatile so a cancel from another thread is seen by worker threads at their next check.
     */
    @Volatile private var closed = false

    companion object {
        /**
         * Unpacks eventBatch into events and the failed flag, dropping the oldest-page cursor.
         */
        fun events(cameras: List<ProviderCamera>, start: Double, end: Double): Pair<List<NativeEvent>, Boolean> {
            val batch = eventBatch(cameras, start, end)
            return batch.events to batch.failed
        }

        /**
         * Only cameras with neither reolink nor dahua are queried; if none remain, the result is
         * an empty batch that is not marked failed.
         */
        fun eventBatch(cameras: List<ProviderCamera>, start: Double, end: Double): ProviderEventsBatch = cameras.filter {
            it.reolink == null && it.dahua == null
        }.let { queried ->
            if (queried.isEmpty()) return@let ProviderEventsBatch(emptyList(), false, null)
            // One repository is shared by all four worker threads, so closing it in the finally
            // block cancels every request still running.
            val executor = Executors.newFixedThreadPool(4)
            val completions = ExecutorCompletionService<Result<Pair<List<NativeEvent>, Double?>>>(executor)
            val repository = ProviderRepository()
            val truncated = AtomicBoolean(false)
            try {
                queried.forEach { camera ->
                    completions.submit {
                        // runCatching turns each camera's exception into a failed Result, so one
                        // camera cannot abort the others.
                        runCatching {
                            val capabilities = repository.capabilities(camera)
                            // A camera with neither events nor recordings contributes no items and
                            // no cursor.
                            if (!capabilities.events && !capabilities.recordings) {
                                emptyList<NativeEvent>() to null
                            } else {
                                val history = repository.history(camera, start, end)
                                if (history.truncated) truncated.set(true)
                                // Oldest start among full pages, so the caller can continue below it.
                                val pageOldest = listOf(history.events, history.recordings)
                                    .filter { it.size >= 100 }
                                    .mapNotNull { items -> items.minOfOrNull { it.start } }
                                    .maxOrNull()
                                (history.events + history.recordings.filter { item -> item.label != "recording" }).map { item ->
                                    item.native(camera.qualifiedId)
                                } to pageOldest
                            }
                        }
                    }
                }
                // The deadline covers all polls together; each poll waits only for the time still
                // left, and once it is gone the remaining cameras are not waited for.
                val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(25)
                val results = mutableListOf<NativeEvent>()
                var anyFailed = false
                val oldestFullPage = mutableListOf<Double>()
                repeat(queried.size) {
                    val timeoutNanos = deadline - System.nanoTime()
                    val result = if (timeoutNanos > 0) completions.poll(timeoutNanos, TimeUnit.NANOSECONDS)?.get() else null
                    // A timed-out poll counts as a failure, and the loop still runs once per
                    // queried camera.
                    if (result == null) {
                        anyFailed = true
                    } else {
                        result.onSuccess { (items, oldest) ->
                            results += items
                            if (oldest != null) oldestFullPage += oldest
                        }
                        if (result.isFailure) anyFailed = true
                    }
                }
                // Keeps the first item seen for each id, then orders newest first.
                val completeEvents = results.distinctBy { it.id }.sortedByDescending { it.startTime }
                val emittedEvents = completeEvents.take(500)
                // With 620 merged events, 500 are emitted and the startTime of the 500th joins the
                // cursor candidates, so the caller can continue below it.
                if (completeEvents.size > emittedEvents.size) {
                    emittedEvents.lastOrNull()?.startTime?.let(oldestFullPage::add)
                }
                // Failed if any camera failed, timed out or reported truncation; the cursor is the
                // largest candidate, the latest point below which data may be missing.
                ProviderEventsBatch(
                    emittedEvents,
                    anyFailed || truncated.get(),
                    oldestFullPage.maxOrNull(),
                )
            } finally {
                // Closing the repository before shutdownNow cancels network calls that late
                // workers are still blocked on.
                repository.close()
                executor.shutdownNow()
            }
        }

        /**
         * Each store load is wrapped, so a store that fails to load contributes no cameras instead
         * of failing the whole list.
         */
        fun cameras(context: Context): List<ProviderCamera> {
            val shinobi = runCatching { ShinobiStore(context).load() }.getOrNull()
            val scrypted = runCatching { ScryptedStore(context).load() }.getOrNull()
            // Order is Shinobi, Scrypted, Reolink, Dahua; IpCameraStore is loaded once per filter,
            // so a saved camera with both reolink and dahua set appears twice.
            return (shinobi?.cameras.orEmpty().map { ProviderCamera(it.id, it.name, shinobi) } +
                scrypted?.cameras.orEmpty().map { ProviderCamera(it.id, it.name, scrypted = scrypted) }) +
                runCatching { IpCameraStore(context).load() }.getOrDefault(emptyList()).filter { it.reolink != null }.map {
                    ProviderCamera(it.id, it.name, reolink = it)
                } +
                runCatching { IpCameraStore(context).load() }.getOrDefault(emptyList()).filter { it.dahua != null }.map {
                    ProviderCamera(it.id, it.name, dahua = it)
                }
        }
    }

    /**
     * A fresh ReolinkClient is created for each call and registered so cancel can call
     * cancelPending; the second check closes the window where cancel ran before registration.
     */
    private fun <T> reolink(camera: ProviderCamera, action: (ReolinkClient, IpCamera) -> T): T {
        check(!closed)
        // Throws IllegalArgumentException when the camera or its saved entry lacks Reolink
        // settings.
        val saved = requireNotNull(camera.reolink)
        val client = ReolinkClient(requireNotNull(saved.reolink).endpoint)
        reolinkClients += client
        return try {
            check(!closed)
            action(client, saved)
        } finally {
            reolinkClients -= client
            client.close()
        }
    }

    /**
     * Builds a per-call client from mediaClient with a 20-second call timeout; a body makes the
     * request a POST, otherwise it is a GET.
     */
    private fun json(camera: ProviderCamera, url: HttpUrl, body: JSONObject? = null, arrayKey: String? = null): JSONObject {
        check(!closed)
        val client = camera.mediaClient().newBuilder().callTimeout(20, TimeUnit.SECONDS).build()
        clients += client
        return try {
            check(!closed)
            val request = Request.Builder().url(url)
            if (body != null) {
                request.post(body.toString().toRequestBody("application/json".toMediaType()))
            }
            client.newCall(request.build()).execute().use { response ->
                if (camera.shinobi != null && response.code in setOf(401, 403)) throw ShinobiAccessException(response.code)
                if (camera.scrypted != null && response.code in setOf(401, 403)) throw ProviderAccessException(response.code)
                if (!response.isSuccessful) throw IOException("Provider feature unavailable")
                val body = response.body ?: throw IOException("Empty provider response")
                // Responses are capped at 1 MiB, both by declared length and by bytes actually read.
                require(body.contentLength() <= 1024 * 1024)
                val content = ByteArrayOutputStream()
                body.byteStream().use { stream ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // Enforces the cap while streaming: with 1,044,000 bytes read, a further
                        // 8,192-byte chunk would exceed 1,048,576 and throws; an unknown declared
                        // length (-1) passes the first check.
                        require(content.size() + read <= 1024 * 1024)
                        content.write(buffer, 0, read)
                    }
                }
                // A Shinobi object with "ok" false is rejected, while a missing "ok" counts as
                // true.
                when (val value = JSONTokener(content.toString("UTF-8")).nextValue()) {
                    is JSONObject -> {
                        if (camera.shinobi != null && !value.optBoolean("ok", true)) throw ShinobiRequestRejectedException()
                        value
                    }
                    is JSONArray -> JSONObject().put(requireNotNull(arrayKey), value)
                    else -> error("Invalid provider response")
                }
            }
        } finally {
            // Cancels and evicts in finally so the per-call client leaves no calls or pooled
            // connections behind, whether or not parsing succeeded.
            clients -= client
            client.dispatcher.cancelAll()
            client.connectionPool.evictAll()
        }
    }

    fun capabilities(camera: ProviderCamera): ProviderCapabilities {
        // Dahua is recordings-only and answered without any network call.
        if (camera.dahua != null) return ProviderCapabilities(events = false, recordings = true)
        if (camera.reolink != null) return reolink(camera) { client, saved -> client.capabilities(saved) }
        camera.shinobi?.let { shinobi ->
            if (!shinobi.controlsEnabled) return ProviderCapabilities(events = shinobi.historyEnabled, recordings = shinobi.historyEnabled)
            val settings = ShinobiClient(shinobi.endpoint, shinobi.certificatePin).use {
                it.monitorSettings(shinobi, camera.id)
            }
            val onvif = settings.optString("control_url_method") == "ONVIF"
            // Control must be "1" and either ONVIF, or stop mode "1" or "2" with a stop timeout
            // from 1 to 2000.
            val enabled = settings.optString("control") == "1" && (onvif || settings.optString("control_stop") in setOf("1", "2") && settings.optString("control_url_stop_timeout").toIntOrNull()?.let { it in 1..2000 } == true)
            // Outside ONVIF an axis needs both direction URLs: with left and right set but up
            // blank, pan is true and tilt false.
            fun axis(low: String, high: String) = enabled && (onvif || settings.optString("control_url_$low").isNotBlank() && settings.optString("control_url_$high").isNotBlank())
            return ProviderCapabilities(
                events = shinobi.historyEnabled,
                recordings = shinobi.historyEnabled,
                pan = axis("left", "right"),
                tilt = axis("up", "down"),
                zoom = axis("zoom_in", "zoom_out"),
            )
        }
        val value = json(camera, camera.url("v2", "cameras", camera.id, "capabilities"))
        // Only version 2 is accepted; a missing ptz object leaves all three axes false.
        require(value.getInt("version") == 2)
        val ptz = value.optJSONObject("ptz")
        return ProviderCapabilities(
            events = value.getBoolean("events"),
            recordings = value.getBoolean("recordings"),
            pan = ptz?.optBoolean("pan") == true,
            tilt = ptz?.optBoolean("tilt") == true,
            zoom = ptz?.optBoolean("zoom") == true,
        )
    }

    fun history(camera: ProviderCamera, start: Double, end: Double): ProviderHistoryPage {
        // Rejects non-finite, negative, empty or reversed windows and any span above 86400.
        require(start.isFinite() && end.isFinite() && start >= 0 && end > start && end - start <= 86400)
        camera.dahua?.let { saved ->
            check(!closed)
            // The Dahua client is registered like the Reolink one, but cancel closes it outright
            // instead of cancelling pending work.
            val client = DahuaHistoryClient(saved, saved.dahua!!.timeZone)
            dahuaClients += client
            return try {
                check(!closed)
                client.history(start, end)
            } finally {
                dahuaClients -= client
                client.close()
            }
        }
        // A Reolink camera without recordings yields an empty page marked truncated.
        if (camera.reolink != null) return reolink(camera) { client, saved ->
            if (!client.capabilities(saved).recordings) ProviderHistoryPage(emptyList(), emptyList(), true) else client.history(saved, start, end)
        }
        camera.shinobi?.let { shinobi ->
            if (!shinobi.historyEnabled) throw IllegalStateException("Reconnect Shinobi to allow history")
            // truncated and the 25-second deadline are shared by the events read and the later
            // videos read.
            var truncated = false
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(25)
            // Pages through Shinobi results; a deadline, page count or item cap marks the result truncated.
            fun read(kind: String): List<ProviderHistoryItem> {
                val items = linkedMapOf<String, ProviderHistoryItem>()
                var skipped = 0
                repeat(100) {
                    check(!closed)
                    if (System.nanoTime() >= deadline) {
                        truncated = true
                        return items.values.toList()
                    }
                    val page = json(
                        camera,
                        shinobi.url(shinobi.token, kind, shinobi.group, camera.id).newBuilder()
                            .addQueryParameter("start", "${providerDate(start)}Z")
                            .addQueryParameter("end", "${providerDate(end)}Z")
                            .addQueryParameter("limit", if (skipped == 0) "100" else "$skipped,100")
                            .build(),
                        arrayKey = kind.takeIf { it == "events" },
                    )
                    val parsed = if (kind == "events") parseShinobiEvents(page, camera.id) else parseShinobiRecordings(page, camera.id)
                    val before = items.size
                    // Keyed by id so repeated items overwrite; the linked map keeps
                    // first-insertion order.
                    parsed.forEach { items[it.id] = it }
                    if (items.size >= 10_000) {
                        truncated = true
                        return items.values.take(10_000)
                    }
                    // A non-empty page that added no new id means paging is not advancing, so
                    // reading stops and is marked truncated.
                    if (parsed.isNotEmpty() && items.size == before) {
                        truncated = true
                        return items.values.toList()
                    }
                    // A short page ends the read normally without truncation.
                    if (parsed.size < 100) return items.values.toList()
                    skipped += parsed.size
                }
                // Reached only after 100 full pages.
                truncated = true
                return items.values.toList()
            }
            // Both lists are filtered to the half-open window: start inclusive, end exclusive.
            return ProviderHistoryPage(read("events").filter { it.start in start..<end }, read("videos").filter { it.start in start..<end }, truncated = truncated)
        }
        // Remaining cameras use the JSON API; scryptedHistory supplies each page's window and
        // every page is a POST with limit 100.
        return scryptedHistory(start, end) { pageStart, pageEnd ->
            check(!closed)
            parseScryptedHistory(
                json(camera, camera.url("v2", "cameras", camera.id, "history"), JSONObject().put("start", pageStart).put("end", pageEnd).put("limit", 100)),
                camera.id,
                pageStart,
                pageEnd,
            )
        }
    }

    fun accessories(camera: ProviderCamera): List<CameraAccessory> {
        // Only Scrypted cameras have accessories; others get an empty list with no request.
        if (camera.scrypted == null) return emptyList()
        val response = json(camera, camera.url("v2", "cameras", camera.id, "accessories"))
        require(response.getInt("version") == 2)
        val values = response.getJSONArray("accessories")
        // At most two entries, each light or siren with "on" true, false or null; null maps to an
        // unknown state.
        require(values.length() <= 2)
        val parsed = (0 until values.length()).map { index ->
            val value = values.getJSONObject(index)
            val kind = value.getString("kind")
            require(kind in setOf("light", "siren"))
            val state = value.get("on")
            require(state == JSONObject.NULL || state is Boolean)
            CameraAccessory("$kind.provider", kind, state as? Boolean, true, true)
        }
        // Rejects duplicate kinds, because the domain is derived from the kind.
        require(parsed.distinctBy { it.domain }.size == parsed.size)
        return parsed
    }

    fun setAccessory(camera: ProviderCamera, kind: String, enabled: Boolean, confirmed: Boolean) {
        require(camera.scrypted != null && kind in setOf("light", "siren"))
        // Switching a siren on requires confirmed; turning it off or switching a light needs no
        // confirmation.
        require(kind != "siren" || !enabled || confirmed)
        val response = json(camera, camera.url("v2", "cameras", camera.id, "accessories"), JSONObject().put("kind", kind).put("on", enabled).put("confirmed", confirmed))
        require(response.optBoolean("ok"))
    }

    fun ptz(camera: ProviderCamera, command: String) {
        require(command in setOf("left", "right", "up", "down", "zoom_in", "zoom_out"))
        if (camera.dahua != null) throw IllegalArgumentException("Dahua PTZ requires the bounded PTZ driver")
        if (camera.reolink != null) { reolink(camera) { client, saved -> client.ptzStep(saved, command) }; return }
        // Outside Dahua and Reolink, capabilities are fetched first, an extra request, and the
        // command must match a supported axis.
        val capabilities = capabilities(camera)
        require(when (command) { "up", "down" -> capabilities.tilt; "left", "right" -> capabilities.pan; else -> capabilities.zoom })
        // Shinobi sends a GET to its control URL; otherwise a POST moves one axis by 0.1 in the
        // command's direction.
        val response = camera.shinobi?.let { shinobi ->
            json(camera, shinobi.url(shinobi.token, "control", shinobi.group, camera.id, command))
        } ?: json(
            camera,
            camera.url("v2", "cameras", camera.id, "ptz"),
            when (command) { "left" -> JSONObject().put("pan", -0.1); "right" -> JSONObject().put("pan", 0.1); "up" -> JSONObject().put("tilt", 0.1); "down" -> JSONObject().put("tilt", -0.1); "zoom_in" -> JSONObject().put("zoom", 0.1); else -> JSONObject().put("zoom", -0.1) },
        )
        // Succeeds only when the response carries "ok" true; a missing "ok" throws.
        require(response.optBoolean("ok"))
    }

    fun cancel() {
        // Sets closed first so new calls fail their checks; registered clients are left in place,
        // since each call removes its own in finally.
        closed = true
        synchronized(dahuaClients) { dahuaClients.forEach(Closeable::close) }
        synchronized(reolinkClients) { reolinkClients.forEach(ReolinkClient::cancelPending) }
        synchronized(clients) { clients.forEach { it.dispatcher.cancelAll() } }
    }

    /**
     * After cancel, closes and clears every set; connection eviction is queued on each client's
     * dispatcher executor rather than run on the calling thread.
     */
    override fun close() {
        cancel()
        synchronized(dahuaClients) {
            dahuaClients.forEach(Closeable::close)
            dahuaClients.clear()
        }
        synchronized(reolinkClients) {
            reolinkClients.forEach(ReolinkClient::close)
            reolinkClients.clear()
        }
        synchronized(clients) {
            clients.forEach {
                it.dispatcher.cancelAll()
                it.dispatcher.executorService.execute { it.connectionPool.evictAll() }
            }
            clients.clear()
        }
    }
}
