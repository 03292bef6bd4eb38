/*
 * Camera found by WS-Discovery: display name, service endpoint, sender address.
 */
package com.fenberix.app

data class OnvifDiscoveredCamera(
    val name: String,
    val endpoint: String,
    val host: String
)
