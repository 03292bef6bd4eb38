package com.fenberix.app

import android.content.Context
import java.io.Closeable
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Takes one current frame of a widget camera through its source's snapshot endpoint, re-encoded
 * by normalizedWidgetJpeg. Frigate, Scrypted and Home Assistant have one; the other sources throw
 * WidgetSnapshotUnsupported. close() may come from another thread while a fetch runs: it cancels
 * the calls in flight and makes the fetch throw.
 */
internal class CameraWidgetSnapshots(private val context: Context) : Closeable {
    private val monitor = Any()
    private val resources = mutableListOf<Closeable>()
    @Volatile private var closed = false

    /**
     * Null when no stored camera matches the key.
     */
    fun fetch(key: String): ByteArray? {
        checkOpen()
        val camera = cameraWidgetTarget(key) ?: return null
        val bytes = when (camera.source) {
            "frigate" -> frigate(
                FrigateServerStore(context).load().firstOrNull { it.baseUrl == camera.server } ?: return null,
                camera.camera,
            )
            "scrypted" -> {
                val connection = ScryptedStore(context).load()?.takeIf { it.endpoint == camera.server } ?: return null
                val source = connection.cameras.firstOrNull { it.id == camera.camera } ?: return null
                if (!source.canSnapshot) throw WidgetSnapshotUnsupported()
                track(ScryptedClient(connection)).use { it.snapshot(source) }
            }
            "ha" -> {
                val connection = HomeAssistantStore(context).load()
                    ?.takeIf { it.baseUrl == camera.server && it.cameras.any { entity -> entity.entityId == camera.camera } }
                    ?: return null
                track(HomeAssistantClient(connection.baseUrl, connection.token, context, connection.localRoute))
                    .use { it.image(camera.camera) }
            }
            else -> throw WidgetSnapshotUnsupported()
        }
        checkOpen()
        return normalizedWidgetJpeg(bytes).also { checkOpen() }
    }

    /**
     * latest.jpg at the 360 px height the widgets draw, read up to 4 MiB.
     */
    private fun frigate(server: FrigateServer, camera: String): ByteArray {
        val builder = OkHttpClient.Builder().retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false)
            .callTimeout(20, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS)
            .addInterceptor(FrigateSessionInterceptor.create(context, server))
        if (server.localRoute != null) builder.addInterceptor(LocalRouteInterceptor.create(context, server.baseUrl, server.localRoute, server.token, "/api/version"))
        val client = builder.build()
        return track(Closeable { client.dispatcher.cancelAll(); client.connectionPool.evictAll() }).use {
            val request = Request.Builder()
                .url(FrigateNativeApi(server.baseUrl, client).latestFrameUrl(camera))
                .header("Authorization", "Bearer ${server.token}")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Widget snapshot refused")
                requireNotNull(response.body).byteStream().use { bridgeRead(it, 4 * 1024 * 1024) }
            }
        }
    }

    private fun checkOpen() { if (closed || Thread.currentThread().isInterrupted) throw InterruptedIOException("Widget read cancelled") }

    /**
     * A resource registered after close() is closed at once, so it cannot leak.
     */
    private fun <T : Closeable> track(value: T): T {
        synchronized(monitor) {
            if (closed) { value.close(); throw InterruptedIOException("Widget read cancelled") }
            resources += value
        }
        return value
    }

    /**
     * The list is swapped out under the lock and closed outside it. Close failures are ignored.
     */
    override fun close() {
        val owned = synchronized(monitor) { closed = true; resources.toList().also { resources.clear() } }
        owned.forEach { runCatching { it.close() } }
    }
}
