/*
 * Builds a relative events API path from optional filters, adding only the parameters that are
 * set.
 */
package com.fenberix.app

import java.net.URLEncoder

/** Filters for event lookups, turned into a Frigate events API query. */
data class EventSearch(
    val camera: String? = null,
    val name: String? = null,
    val kind: EventKind = EventKind.Any,
    val hours: Int? = null
) {
    fun query(now: Double, before: Double? = null): String {
        val query = linkedMapOf("limit" to "100", "include_thumbnails" to "0")
        camera?.let { query["cameras"] = it }
        name?.let { query["sub_labels"] = it }
        kind.labels?.let { query["labels"] = it }
        // With now 10000 and hours 1, after is "6400.0".
        hours?.let { query["after"] = (now - it * 3600.0).toString() }
        query["before"] = (before ?: now).toString()
        // Values are URL-encoded but keys are not.
        return "/api/events?" + query.entries.joinToString("&") { (key, value) ->
            val encoded = URLEncoder.encode(value, "UTF-8")
            "$key=$encoded"
        }
    }

    /**
     * The count runs from 0 to 4, one for each filter that differs from its default.
     */
    val activeFilterCount: Int get() = listOf(camera != null, name != null, kind != EventKind.Any, hours != null).count { it }
}
