/*
 * Holds six display strings named home, room, watch, rooms, summary and air.
 */
package com.fenberix.app

internal data class HaHomeLabels(
    val home: String,
    val room: String,
    val watch: String,
    val rooms: String,
    val summary: String,
    val air: String,
)
