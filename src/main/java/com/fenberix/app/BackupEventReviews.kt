/*
 * Merges event reviews from a backup into the current ones, rewriting each review's source, event
 * ID and camera onto the destination configuration. IP cameras are paired by an identity string
 * and Frigate servers by base URL. Reviews with no match pass through unchanged. Existing reviews
 * win on key collisions, and the result is sorted newest first.
 */
package com.fenberix.app

import org.json.JSONException

/**
 * Identity used to pair the same camera across two configurations; Reolink is checked before
 * Dahua, and a camera with neither falls back to its URL.
 */
fun backupIpIdentity(camera: IpCamera): String = when {
    camera.reolink != null -> "reolink:${camera.reolink.endpoint}:${camera.reolink.channel}"
    camera.dahua != null -> "dahua:${camera.dahua.endpoint}:${camera.dahua.channel}"
    else -> "ip:${camera.url}"
}

/**
 * Null for cameras with neither provider, so URL-only cameras are never remapped.
 */
private fun mergeBackupReviewsProvider(camera: IpCamera): ProviderCamera? = when {
    camera.dahua != null -> ProviderCamera(camera.id, camera.name, dahua = camera)
    camera.reolink != null -> ProviderCamera(camera.id, camera.name, reolink = camera)
    else -> null
}

// Rekeys incoming reviews onto the destination IDs and never overwrites an
// entry already present for the same key.
@Throws(JSONException::class)
fun mergeBackupReviews(
    old: EventReviews,
    incoming: EventReviews,
    from: TvConfiguration,
    to: TvConfiguration
): EventReviews {
    // Keyed by the old provider's qualifiedId; the first destination camera with an equal identity
    // is used, and a pair is dropped if either side lacks a provider.
    val remap = from.ip.mapNotNull { oldCamera ->
        val oldProvider = mergeBackupReviewsProvider(oldCamera) ?: return@mapNotNull null
        val newCamera = to.ip.firstOrNull { backupIpIdentity(it) == backupIpIdentity(oldCamera) } ?: return@mapNotNull null
        val newProvider = mergeBackupReviewsProvider(newCamera) ?: return@mapNotNull null
        oldProvider.qualifiedId to (oldProvider to newProvider)
    }.toMap()
    // Seeded with existing reviews so putIfAbsent below keeps them on key clashes; among incoming
    // duplicates the first one wins.
    val merged = old.entries.associateBy { it.key }.toMutableMap()
    incoming.entries.map { entry ->
        remap[entry.camera]?.let { (oldProvider, newProvider) ->
            if (entry.source != eventReviewSourceKey(oldProvider.key)) return@let entry
            // Throws IllegalArgumentException, aborting the whole merge rather than skipping the
            // entry.
            require(entry.eventId.startsWith("${oldProvider.qualifiedId}/")) { "Mismatched recording source" }
            // The suffix keeps its leading "/", so with qualifiedIds A and B, eventId "A/7"
            // becomes "B/7".
            val suffix = entry.eventId.removePrefix(oldProvider.qualifiedId)
            entry.copy(
                source = eventReviewSourceKey(newProvider.key),
                eventId = "${newProvider.qualifiedId}$suffix",
                camera = newProvider.qualifiedId
            )
        } ?: run {
            // Frigate path: a camera starting with "@" names its server as "@<id>:"; otherwise the
            // server flagged legacy is assumed.
            val legacy = entry.camera.startsWith("@")
            val oldServer = if (legacy) from.frigate.firstOrNull { entry.camera.startsWith("@${it.id}:") } else from.frigate.firstOrNull { it.legacy }
            val oldCamera = oldServer?.let { if (legacy) "@${it.id}:" else "" }?.let { prefix ->
                if (entry.camera.startsWith(prefix)) entry.camera.removePrefix(prefix) else entry.camera
            }
            // oldCamera is non-null whenever oldServer is, so the !! is reached only with a value;
            // only reviews whose source matches that server and bare camera are rewritten.
            if (oldServer == null || entry.source != eventReviewSourceKey(CameraArrangement.key("frigate", oldServer.baseUrl, oldCamera!!))) entry else {
                require(!entry.eventId.startsWith("@") || entry.eventId.startsWith("@${oldServer.id}:")) { "Mismatched event source" }
                val eventId = entry.eventId.removePrefix("@${oldServer.id}:")
                // With no destination server on the same base URL, the review is kept as it was.
                val newServer = to.frigate.firstOrNull { it.baseUrl == oldServer.baseUrl } ?: return@run entry
                entry.copy(eventId = newServer.qualify(eventId), camera = newServer.qualify(oldCamera))
            }
        }
    }.forEach { merged.putIfAbsent(it.key, it) }
    // encode's return value is discarded, so it only lets an exception propagate before the merged
    // result is returned.
    return EventReviews(merged.values.sortedByDescending { it.start }).also(EventReviews::encode)
}
