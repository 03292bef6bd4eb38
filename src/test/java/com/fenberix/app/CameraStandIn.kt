package com.fenberix.app

import java.io.Closeable
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Starts the camera stand-in [name] (stubs/<name>/<name>_server.py: ipcam, reolink or dahua) on a
 * free port of this machine, from a copy of its sample data, with user admin and [password], and
 * collects the lines it prints (files served, downloads, PTZ commands).
 */
class CameraStandIn(name: String, val password: String = "secret") : Closeable {
    val data: File = File.createTempFile(name, "").apply { delete() }.also { File("stubs/$name/sample").copyRecursively(it) }
    private val process = ProcessBuilder("python3", "stubs/$name/${name}_server.py", "--data", data.path, "--port", "0", "--user", "admin", "--password", password)
        .redirectErrorStream(true).start()
    private val lines = LinkedBlockingQueue<String>()
    val url: String

    init {
        Thread { runCatching { process.inputStream.bufferedReader().forEachLine(lines::put) } }.apply { isDaemon = true }.start()
        val ready = requireNotNull(lines.poll(20, TimeUnit.SECONDS)) { "The $name stand-in did not start" }
        url = "http://127.0.0.1:" + ready.substringAfter("listening on ").trim()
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
