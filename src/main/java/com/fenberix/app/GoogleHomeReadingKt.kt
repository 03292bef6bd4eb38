/*
 * Turns one Google Home reading into a dashboard entity whose id is a SHA-256 hash of the
 * length-prefixed home and device. A sensor's state is its value reparsed as a number within a
 * fixed range; any other domain's state is on or off. The entity is writable only for an online,
 * power-capable light or switch that reads on or off. A companion helper maps a contact's closed
 * flag to off and open to on.
 */
@file:JvmName("GoogleHomeReadingKt")

package com.fenberix.app

import java.security.MessageDigest

/** Map one normalized selected-home reading to a dashboard entity. */
internal fun googleHomeEntity(
    home: String,
    device: String,
    name: String,
    online: Boolean,
    reading: GoogleHomeReading,
    powerSupported: Boolean = false,
): HaDashboardEntity {
    require(home.isNotBlank() && device.isNotBlank() && home.length <= 1024 && device.length <= 1024)
    // Length prefixes keep home "ab" with device "c" distinct from "a" with "bc": the inputs are
    // 2:ab1:c and 1:a2:bc.
    val hash = MessageDigest.getInstance("SHA-256")
        .digest("${home.length}:$home${device.length}:$device".toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    // A sensor value of "21" comes back as "21.0"; a non-numeric or out-of-range value gives null,
    // which becomes "unknown".
    val numericState = if (reading.domain == "sensor") {
        reading.value?.toDoubleOrNull()
            ?.takeIf { it.isFinite() && it in -273.15..327.67 }
            ?.toString()
    } else reading.value?.takeIf { it in setOf("on", "off") }
    val state = if (!online) "unavailable" else numericState ?: "unknown"
    val stableName = name.filterNot(Char::isISOControl).take(160)
    return HaDashboardEntity(
        entityId = "${reading.domain}.google_home_$hash",
        name = stableName,
        state = state,
        value = state,
        unit = reading.unit,
        deviceClass = reading.deviceClass,
        readOnly = !powerSupported || !online || state !in setOf("on", "off") ||
            reading.domain !in setOf("light", "switch"),
    )
}

/** A closed contact reads as off, an open one as on; null stays null. */
internal fun googleHomeContactState(closed: Boolean?): String? = closed?.let { if (it) "off" else "on" }
