/*
 * Decides whether a collection widget and each of its stored items may be shown, based on the
 * saved camera source configurations. fingerprint reduces the configuration behind a widget key to
 * a SHA-256 hex string. visible requires an item's access value to equal that current fingerprint,
 * so changed or removed settings hide older items. allowed gates the whole widget, and event
 * widgets also need an event-capable source and an event from the last 24 hours that passes the
 * history check. Any exception while reading stores counts as not allowed or no fingerprint.
 */
package com.fenberix.app

import android.content.Context
import org.json.JSONArray
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

object CollectionWidgetSources {
    // Whether the stored source configuration for this key can supply event history.
    fun eventCapable(c: Context, key: String): Boolean = runCatching {
        // runCatching is inline, so these returns leave eventCapable itself, and exceptions from
        // store loading become false.
        if (!CameraWidgetSources.present(c, key)) return false
        val camera = cameraWidgetTarget(key) ?: return false
        when (camera.source) {
            "frigate" -> FrigateServerStore(c).load().any { it.baseUrl == camera.server }
            "scrypted" -> {
                val connection = ScryptedStore(c).load()
                connection != null && connection.endpoint == camera.server &&
                    connection.cameras.any { it.id == camera.camera && it.available }
            }
            "shinobi" -> {
                // Shinobi history also has to be enabled in the stored connection.
                val connection = ShinobiStore(c).load()
                connection != null && connection.endpoint == camera.server &&
                    connection.historyEnabled && connection.cameras.any { it.id == camera.camera }
            }
            else -> false
        }
    }.getOrDefault(false)

    // Hash of the stored configuration behind a widget key, so items captured
    // under a different configuration no longer match; null when unavailable.
    fun fingerprint(c: Context, key: String): String? =
        synchronized(ConfigurationAccess.monitor) {
        // first throws when no stored entry matches and requireNotNull throws on a missing store,
        // so both cases produce null.
        runCatching {
            if (!CameraWidgetSources.present(c, key)) return@runCatching null
            val camera = cameraWidgetTarget(key) ?: return@runCatching null
            // Credentials are part of the hash, so changing a token or password alone is enough to
            // invalidate captured items.
            val parts = when (camera.source) {
                "bridge" -> BridgeStore(c).load().first { it.endpoint == camera.server }
                    .let { listOf(it.endpoint, it.deviceId, it.token) }
                "frigate" -> return@runCatching frigateFingerprint(
                    FrigateServerStore(c).load().first { it.baseUrl == camera.server },
                    camera.camera
                )
                "scrypted" -> requireNotNull(ScryptedStore(c).load())
                    .let { listOf(it.endpoint, it.token, it.certificatePin) }
                "ha" -> requireNotNull(HomeAssistantStore(c).load())
                    .let { listOf(it.baseUrl, it.token, it.localRoute?.json()) }
                "ip" -> IpCameraStore(c).load().first { it.id == camera.camera }
                    .let { listOf(it.url, it.username, it.password, it.mediaType) }
                "onvif" -> OnvifCameraStore(c).load().first { it.id == camera.camera }
                    .let { listOf(it.endpoint, it.credentials.username, it.credentials.password, it.profileToken) }
                "shinobi" -> requireNotNull(ShinobiStore(c).load()).let {
                    listOf(it.endpoint, it.token, it.group, it.certificatePin, it.historyEnabled)
                }
                else -> return@runCatching null
            }
            // Source, server and camera come first so that identical settings reached through
            // different camera keys give different hashes.
            digest(listOf(camera.source, camera.server, camera.camera) + parts)
        }.getOrNull()
    }

    /**
     * Parts are serialized as a JSON array and hashed, then each byte is written as two lowercase
     * hex digits, so a byte of -1 becomes "ff" and the result is 64 characters.
     */
    private fun digest(parts: List<Any?>): String =
        MessageDigest.getInstance("SHA-256").digest(JSONArray(parts).toString().toByteArray())
            .joinToString("") { "%02x".format(it) }

    internal fun frigateFingerprint(server: FrigateServer, camera: String): String {
        // The token is hashed only when no password is set.
        val hasPassword = server.password.isNotEmpty()
        return digest(
            listOf(
                "frigate", server.baseUrl, camera, server.id, server.username, server.password,
                server.legacy, server.localRoute?.json(), if (hasPassword) null else server.token
            )
        )
    }

    /**
     * The widget needs an unlocked state and, for MOSAIC, pro access; it also needs at least one
     * allowed choice, which for EVENTS must be event-capable. An empty choice list is never
     * allowed.
     */
    internal fun allowed(c: Context, state: CollectionWidgetState): Boolean =
        !CameraWidgetSources.locked(c) && (state.kind == CollectionWidgetKind.EVENTS || PremiumRuntime.pro()) &&
            state.choices.any {
                CameraWidgetSources.allowed(c, it.key) &&
                    (state.kind == CollectionWidgetKind.MOSAIC || eventCapable(c, it.key))
            }

    /**
     * startTime is in seconds and now in milliseconds: a start of 1000.0 becomes 1,000,000 ms,
     * which must lie between now minus 86,400,000 and now. A missing event, a non-finite start or
     * an empty access value hides the item.
     */
    internal fun visible(
        c: Context,
        state: CollectionWidgetState,
        item: CollectionWidgetItem,
        now: Long
    ): Boolean =
        allowed(c, state) && CameraWidgetSources.allowed(c, item.key) &&
            item.access.isNotEmpty() && fingerprint(c, item.key) == item.access &&
            (
                state.kind != CollectionWidgetKind.EVENTS || (
                    eventCapable(c, item.key) &&
                    item.event?.startTime?.takeIf { it.isFinite() && it * 1_000.0 <= now.toDouble() &&
                        it * 1_000.0 >=
                        (now - TimeUnit.HOURS.toMillis(24)).toDouble()
                    }?.let { PremiumRuntime.history(c, (it * 1_000.0).toLong(), false) } == true
                )
            )
}
