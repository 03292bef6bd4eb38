package com.fenberix.app

import java.io.File
import org.json.JSONObject

/**
 * The Google Drive stand-in (stubs/drive/drive_server.py); the app reaches it through the JVM setting
 * "fenberix.driveApi" (read by DriveBackupClient and the stand-in authorization client).
 */
class DriveStandIn : StandInServer("drive", emptyList()) {
    val url = "http://127.0.0.1:$port".also { System.setProperty("fenberix.driveApi", it) }

    /** The files the stand-in holds in appDataFolder: id to name. */
    fun files(): Map<String, String> = File(data, "appDataFolder").listFiles { file -> file.name.endsWith(".json") }.orEmpty()
        .associate { it.name.removeSuffix(".json") to JSONObject(it.readText()).getString("name") }

    override fun close() {
        System.clearProperty("fenberix.driveApi")
        super.close()
    }
}
