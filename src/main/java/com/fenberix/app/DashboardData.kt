/*
 * Pairs a camera list with an event list as one value.
 */
package com.fenberix.app

data class DashboardData(
    val cameras: List<NativeCamera>,
    val events: List<NativeEvent>,
)
