package com.fenberix.app

import java.io.Closeable
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray

/**
 * Starts the bridge stand-in (stubs/bridge/bridge_server.py) on a free port of this machine, from a
 * copy of its sample data ([edit] may change the copy first), points this JVM's SOCKS proxy setting at
 * it (the bridge's origins are house addresses it answers for), and collects what it prints: the
 * pairing tickets by label, then claims, HLS files and power commands.
 */
class BridgeStandIn(edit: (File) -> Unit = {}) : Closeable {
    val data: File = File.createTempFile("bridge", "").apply { delete() }.also { File("stubs/bridge/sample").copyRecursively(it) }.also(edit)
    private val process = ProcessBuilder("python3", "stubs/bridge/bridge_server.py", "--data", data.path, "--port", "0")
        .redirectErrorStream(true).start()
    private val lines = LinkedBlockingQueue<String>()
    val port: String
    val tickets: Map<String, String>

    init {
        Thread { runCatching { process.inputStream.bufferedReader().forEachLine(lines::put) } }.apply { isDaemon = true }.start()
        val ready = requireNotNull(lines.poll(20, TimeUnit.SECONDS)) { "The bridge stand-in did not start" }
        port = ready.substringAfter("listening on ").trim()
        tickets = (1..JSONArray(File(data, "pairing.json").readText()).length()).associate { requireNotNull(lines.poll(5, TimeUnit.SECONDS)).split(' ').let { it[1] to it[2] } }
        System.setProperty("socksProxyHost", "127.0.0.1")
        System.setProperty("socksProxyPort", port)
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
        System.clearProperty("socksProxyHost")
        System.clearProperty("socksProxyPort")
        process.destroy()
        data.deleteRecursively()
    }
}
