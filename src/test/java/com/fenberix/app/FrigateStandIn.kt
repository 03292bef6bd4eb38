package com.fenberix.app

/**
 * The Frigate stand-in (stubs/frigate/frigate_server.py); it prints PTZ commands and talk messages.
 */
class FrigateStandIn(vararg options: String) : StandInServer("frigate", options.toList()) {
    val url = "http://127.0.0.1:$port"
}
