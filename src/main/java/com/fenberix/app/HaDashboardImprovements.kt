/*
 * Parses cover attributes, decides whether a cover command or a scene or script run is allowed for
 * an entity, checks whether a later cover state satisfies a sent command, and bounds history query
 * ranges. acceptsCover gates a change before it is sent, and haCoverReached then compares incoming
 * states against that same change.
 */
package com.fenberix.app

import org.json.JSONObject

/**
 * Non-numeric, fractional or out-of-range values are dropped, so features falls back to 0 and
 * position to null; for example 50.5 gives a null position.
 */
internal fun parseHaCover(attrs: JSONObject): HaCoverState = HaCoverState(
    features = (attrs.opt("supported_features") as? Number)?.toDouble()
        ?.takeIf { it.isFinite() && it in 0.0..65_535.0 && it % 1.0 == 0.0 }?.toInt() ?: 0,
    position = (attrs.opt("current_position") as? Number)?.toDouble()
        ?.takeIf { it.isFinite() && it in 0.0..100.0 && it % 1.0 == 0.0 }?.toInt(),
)

/**
 * Rejects group-style ids whose part after the dot is "all" or "none".
 */
internal fun exactHaEntity(id: String) = validHaDashboardEntity(id) &&
    id.substringAfter('.') !in setOf("all", "none")

internal fun HaDashboardEntity.acceptsCover(change: HaCoverChange): Boolean {
    if (!exactHaEntity(entityId) || domain != "cover" || readOnly || !available ||
        state !in setOf("open", "closed", "opening", "closing")
    ) return false
    // Bit in supported_features that the requested service needs
    val needed = when (change.service) {
        "open_cover" -> 1; "close_cover" -> 2
        "set_cover_position" -> 4; "stop_cover" -> 8
        else -> return false
    }
    // For example features 5 allows open_cover and set_cover_position but not close_cover.
    if (((cover?.features ?: 0) and needed) == 0) return false
    // Only a position change carries a position, and it must lie in 0..100; every other service
    // must leave it null.
    return if (change.service == "set_cover_position") change.position in 0..100 else change.position == null
}

/**
 * A scene still counts as runnable while its state is "unknown".
 */
internal val HaDashboardEntity.canRunFavorite: Boolean
    get() = exactHaEntity(entityId) && domain in setOf("scene", "script") &&
        !readOnly && (available || domain == "scene" && state == "unknown")

internal fun haCoverReached(change: HaCoverChange, state: HaDashboardEntity): Boolean {
    // Moving states such as "opening" never count as reached.
    if (state.domain != "cover" || !state.available || state.state !in setOf("open", "closed")) return false
    return when (change.service) {
        "open_cover" -> state.state == "open" && (state.cover?.position?.let { it == 100 } ?: true)
        "close_cover" -> state.state == "closed" && (state.cover?.position?.let { it == 0 } ?: true)
        "set_cover_position" -> state.cover?.position == change.position ?: return false
        "stop_cover" -> true
        else -> false
    }
}

/**
 * Seven days in milliseconds, 604,800,000.
 */
private val historyRetention = 7 * 24 * 60 * 60 * 1_000L
private val historyClockSkew = 60 * 1_000L
/**
 * End may run up to one minute past now to absorb clock skew, and the span may not exceed seven
 * days.
 */
internal fun validHaHistoryRange(start: Long, end: Long, now: Long) =
    start >= 0 && end > start && end - start <= historyRetention && end <= now + historyClockSkew
