package com.fenberix.app

import java.io.File
import org.json.JSONArray

/**
 * The bridge stand-in (stubs/bridge/bridge_server.py) from its sample data ([edit] may change the copy
 * first), reached through this JVM's SOCKS proxy setting (the bridge's origins are house addresses it
 * answers for); it prints the pairing tickets by label, then claims, HLS files and power commands.
 */
class BridgeStandIn(edit: (File) -> Unit = {}) : StandInServer("bridge", emptyList(), edit = edit) {
    val tickets: Map<String, String> = (1..JSONArray(File(data, "pairing.json").readText()).length())
        .associate { requireNotNull(printed("ticket ")).split(' ').let { it[1] to it[2] } }

    init {
        System.setProperty("socksProxyHost", "127.0.0.1")
        System.setProperty("socksProxyPort", "$port")
    }

    override fun close() {
        System.clearProperty("socksProxyHost")
        System.clearProperty("socksProxyPort")
        super.close()
    }
}
