package com.fenberix.app

/**
 * The camera stand-in [name] (stubs/<name>/<name>_server.py: ipcam, reolink or dahua) with user
 * admin and [password]; it prints the files it serves, the recordings downloaded and PTZ commands.
 */
class CameraStandIn(name: String, password: String = "secret") : StandInServer(name, listOf("--user", "admin", "--password", password)) {
    val url = "http://127.0.0.1:$port"
}
