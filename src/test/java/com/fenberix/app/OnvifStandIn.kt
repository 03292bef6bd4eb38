package com.fenberix.app

import java.io.File
import org.json.JSONObject

/**
 * The ONVIF camera stand-in (stubs/onvif/onvif_server.py) from its sample device description changed
 * by [edit]; it prints the streams asked for, imaging changes, PTZ commands, relay states, refused
 * tokens and probes.
 */
class OnvifStandIn(edit: (JSONObject) -> Unit = {}) : StandInServer("onvif", emptyList(), edit = { data ->
    File(data, "device.json").let { it.writeText(JSONObject(it.readText()).also(edit).toString()) }
}) {
    /** The camera's address as a user types it. */
    val url get() = "127.0.0.1:$port"
}
