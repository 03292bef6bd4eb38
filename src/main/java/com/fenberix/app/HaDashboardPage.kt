package com.fenberix.app

/** What a room page can count, in the order the organiser lists them. */
val haRoomCountKinds: Set<String> = setOf("lights", "doors", "windows")

/**
 * Unless given, the page counts the shared haRoomCountKinds and uses the "custom" view kind.
 */
data class HaDashboardPage(
    val id: String,
    val title: String,
    val icon: String,
    val layout: HaDashboardLayout,
    val countKinds: Set<String> = haRoomCountKinds,
    val viewKind: String = "custom",
)
