package com.fenberix.app

/**
 * One normalized reading of a selected-home device: the dashboard domain it maps to, its raw
 * value ("on"/"off", a number, or null when unknown), and the unit and device class it reports.
 */
internal data class GoogleHomeReading(
    val domain: String,
    val value: String?,
    val unit: String,
    val deviceClass: String,
)
