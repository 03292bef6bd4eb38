package com.fenberix.app

import java.io.Closeable
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Starts the Google Drive stand-in (stubs/drive/drive_server.py) on a free port of this machine,
 * from a copy of its sample data, and points the app at it through the JVM setting
 * "fenberix.driveApi" (read by DriveBackupClient and the stand-in authorization client).
 */
class DriveStandIn : Closeable {
    val data: File = File.createTempFile("drive", "").apply { delete() }.also { File("stubs/drive/sample").copyRecursively(it) }
    private val process = ProcessBuilder("python3", "stubs/drive/drive_server.py", "--data", data.path, "--port", "0")
        .redirectErrorStream(true).start()
    private val lines = LinkedBlockingQueue<String>()
    val url: String

    init {
        Thread { runCatching { process.inputStream.bufferedReader().forEachLine(lines::put) } }.apply { isDaemon = true }.start()
        val ready = requireNotNull(lines.poll(20, TimeUnit.SECONDS)) { "The Drive stand-in did not start" }
        url = "http://127.0.0.1:" + ready.substringAfter("listening on ").trim()
        System.setProperty("fenberix.driveApi", url)
    }

    /** The files the stand-in holds in appDataFolder: id to name. */
    fun files(): Map<String, String> = File(data, "appDataFolder").listFiles { file -> file.name.endsWith(".json") }.orEmpty()
        .associate { it.name.removeSuffix(".json") to org.json.JSONObject(it.readText()).getString("name") }

    override fun close() {
        System.clearProperty("fenberix.driveApi")
        process.destroy()
        data.deleteRecursively()
    }
}
