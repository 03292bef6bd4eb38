package com.fenberix.app

/**
 * The Home Assistant stand-in (stubs/homeassistant/ha_server.py) accepting [token]; it prints
 * streams, HLS files, WebRTC offers and service calls.
 */
class HomeAssistantStandIn(val token: String = "long-lived-token") : StandInServer("homeassistant", listOf("--token", token), "ha") {
    val url = "http://127.0.0.1:$port"
}
