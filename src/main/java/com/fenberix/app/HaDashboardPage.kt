package com.fenberix.app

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
