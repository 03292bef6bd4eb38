/*
 * Holds a Home Assistant base URL, token, cameras and optional local route, and prints as redacted
 * text.
 */
package com.fenberix.app

class HomeAssistantConnection(
    val baseUrl: String,
    val token: String,
    val cameras: List<HomeAssistantCamera>,
    val localRoute: LocalServerRoute? = null,
) {
    override fun toString(): String = "HomeAssistantConnection([redacted])"
}
