/*
 * One activity entry: id, camera, start time and its event facts.
 */
package com.fenberix.app

data class ActivityItem(
    val id: String,
    val camera: String,
    val startTime: Double,
    val facts: EventFacts,
)
