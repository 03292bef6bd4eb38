package com.fenberix.app

import java.io.Closeable
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Starts the ONVIF camera stand-in (stubs/onvif/onvif_server.py) on a free port of this machine,
 * from a copy of its sample device description changed by [edit], and collects the lines it prints
 * (streams asked for, imaging changes, PTZ commands, relay states, refused tokens, probes).
 */
class OnvifStandIn(edit: (JSONObject) -> Unit = {}) : Closeable {
    val data: File = File.createTempFile("onvif", "").apply { delete() }.also { File("stubs/onvif/sample").copyRecursively(it) }
    private val process: Process
    private val lines = LinkedBlockingQueue<String>()
    val port: Int

    /** The camera's address as a user types it. */
    val url get() = "127.0.0.1:$port"

    init {
        val device = File(data, "device.json")
        device.writeText(JSONObject(device.readText()).also(edit).toString())
        process = ProcessBuilder("python3", "stubs/onvif/onvif_server.py", "--data", data.path, "--port", "0")
            .redirectErrorStream(true).start()
        Thread { runCatching { process.inputStream.bufferedReader().forEachLine(lines::put) } }.apply { isDaemon = true }.start()
        val ready = requireNotNull(lines.poll(20, TimeUnit.SECONDS)) { "The ONVIF stand-in did not start" }
        port = ready.substringAfter("listening on ").trim().toInt()
    }

    /** The next printed line that starts with [prefix], waiting up to [seconds] while [idle] runs. */
    fun printed(prefix: String, seconds: Long = 10, idle: () -> Unit = {}): String? {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < deadline) {
            idle()
            val line = lines.poll(50, TimeUnit.MILLISECONDS) ?: continue
            if (line.startsWith(prefix)) return line
        }
        return null
    }

    override fun close() {
        process.destroy()
        data.deleteRecursively()
    }
}
