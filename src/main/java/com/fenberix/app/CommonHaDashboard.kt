/*
 * Helpers for a combined dashboard that merges several sources. Entity ids are re-keyed with a
 * SHA-256 hash of source key and raw id, so ids from different sources cannot collide. Each source
 * maps to an origin label. Two member lists are compared field by field to decide whether they
 * describe the same combined dashboard.
 */
package com.fenberix.app

import java.io.IOException
import java.security.MessageDigest

const val COMMON_MAISON_BASE = "https://dashboard.example/common"

/**
 * Each byte is masked to 0..255 and printed as two lowercase hex digits, so the result is always
 * 64 characters.
 */
fun commonHaHash(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 255) }

fun commonHaEntityId(sourceKey: String, rawId: String): String {
    require(sourceKey.isNotBlank() && sourceKey.length <= 8192 && validHaDashboardEntity(rawId))
    // Keeps the domain before the first dot, so "light.kitchen" becomes "light.common_" plus 64
    // hex digits. The NUL separator keeps key "ab" with id "c" apart from key "a" with id "bc".
    return rawId.substringBefore('.') + ".common_${commonHaHash("$sourceKey\u0000$rawId")}"
}

/**
 * Any other source type is accepted only if its key starts with "google-home:"; otherwise an
 * IOException is thrown.
 */
internal fun commonOrigin(source: HaDashboardSource) = HaDashboardOrigin(
    source.key,
    source.title,
    when (source) {
        is HaDashboardSource.Direct -> "home-assistant"
        is HaDashboardSource.Bridge -> "bridge"
        is CloudMaisonDashboardSource.Account -> source.connection.provider.key
        else -> if (source.key.startsWith("google-home:")) "google-home" else throw IOException(
            "Unsupported Maison source"
        )
    }
)

/**
 * Members are compared pairwise by position, so the same members in a different order give false.
 */
fun sameCommonHaDashboardMembers(a: List<HaDashboardSource>, b: List<HaDashboardSource>): Boolean =
    a.size == b.size && a.zip(b).all { (left, right) ->
        left.key == right.key && left.layoutBase == right.layoutBase &&
            left.title == right.title && when {
            left is HaDashboardSource.Direct && right is HaDashboardSource.Direct ->
                sameHomeAssistantAccess(left.connection, right.connection)
            left is HaDashboardSource.Bridge && right is HaDashboardSource.Bridge ->
                left.connection.endpoint == right.connection.endpoint &&
                    left.connection.deviceId == right.connection.deviceId &&
                    left.connection.token == right.connection.token &&
                    left.connection.direct == right.connection.direct &&
                    left.connection.connectivity == right.connection.connectivity &&
                    left.connection.dashboardRead == right.connection.dashboardRead &&
                    left.connection.dashboardEnabled == right.connection.dashboardEnabled
            left is CloudMaisonDashboardSource.Account && right is CloudMaisonDashboardSource.Account ->
                sameCloudMaisonDashboardConnection(left.connection, listOf(right.connection))
            else -> left === right
        }
    }
