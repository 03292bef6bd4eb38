package com.fenberix.app

import java.io.Closeable
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Starts the Frigate stand-in (stubs/frigate/frigate_server.py) on a free port of this machine,
 * from a copy of its sample data, and collects the lines it prints (PTZ commands, talk messages).
 */
class FrigateStandIn(vararg options: String) : Closeable {
    val data: File = File.createTempFile("frigate", "").apply { delete() }.also { File("stubs/frigate/sample").copyRecursively(it) }
    private val process = ProcessBuilder(listOf("python3", "stubs/frigate/frigate_server.py", "--data", data.path, "--port", "0") + options)
        .redirectErrorStream(true).start()
    private val lines = LinkedBlockingQueue<String>()
    val url: String

    init {
        Thread { runCatching { process.inputStream.bufferedReader().forEachLine(lines::put) } }.apply { isDaemon = true }.start()
        val ready = requireNotNull(lines.poll(20, TimeUnit.SECONDS)) { "The Frigate stand-in did not start" }
        url = "http://127.0.0.1:" + ready.substringAfter("listening on ").trim()
    }

    /** The next printed line that starts with [prefix], waiting up to five seconds. */
    fun printed(prefix: String): String? {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (System.nanoTime() < deadline) {
            val line = lines.poll(100, TimeUnit.MILLISECONDS) ?: continue
            if (line.startsWith(prefix)) return line
        }
        return null
    }

    override fun close() {
        process.destroy()
        data.deleteRecursively()
    }
}
