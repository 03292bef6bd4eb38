/*
 * Checks and normalises dashboard input: entity ids must be lowercase domain.object names from an
 * allowed domain, ids are 1 to 80 letters, digits, underscores or hyphens, text loses control
 * characters, and storage keys combine a SHA-256 of the base URL with the column count.
 */
package com.fenberix.app

import java.security.MessageDigest

val haDashboardDomains = setOf(
    "light", "switch", "sensor", "binary_sensor", "climate", "cover", "scene", "script", "camera", "alarm_control_panel", "weather",
)
val haLocalBlockKinds = setOf(
    "heading", "note", "rooms", "watch", "summary", "air", "room_air", "counter",
)

fun validHaDashboardEntity(value: String): Boolean =
    value.length <= 255 && value.matches(Regex("[a-z_]+\\.[a-z0-9_]+")) && value.substringBefore('.') in haDashboardDomains

fun haDashboardStorageKey(baseUrl: String, columns: Int): String {
    require(columns in setOf(3, 4, 6))
    // Trailing slashes are trimmed, so a base URL with or without them yields the same key.
    val digest = MessageDigest.getInstance("SHA-256").digest(baseUrl.trimEnd('/').toByteArray())
    val digestHex = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    return "v1-$digestHex-$columns"
}

fun validHaDashboardId(value: String): Boolean = value.matches(Regex("[A-Za-z0-9_-]{1,80}"))

fun cleanHaDashboardText(value: String, limit: Int, multiline: Boolean = false): String =
    value.filter { !it.isISOControl() || multiline && it == '\n' }.trim().take(limit)

// Converts the layout of every page to the finer grid.
fun haFineGrid(doc: HaDashboardDocument): HaDashboardDocument =
    doc.copy(pages = doc.pages.map { page -> page.copy(layout = page.layout.fineGrid()) })
