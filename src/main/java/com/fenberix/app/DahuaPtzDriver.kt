/*
 * Drives a camera's pan, tilt and zoom through CGI requests on one session, with every public call
 * serialized on a single lock. `discover` must run first: it fetches the capability text, parses
 * it into per-axis speeds and a zoom flag, and caches the result for `move`. `move` sends a start
 * command, waits one short step, then sends the matching stop. The command stays in `pending`
 * until a stop is accepted, so no new movement starts while one may still be running. `close`
 * returns at once and leaves the stop attempts and session shutdown to a daemon thread.
 */
package com.fenberix.app

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/** Dahua CGI PTZ driver. Close stops any pending movement before closing the session. */
class DahuaPtzDriver(camera: IpCamera) : CameraPtzDriver {
    /**
     * The channel sent to the CGI is one more than the configured value, as text; for example 0
     * becomes "1".
     */
    private val channel = requireNotNull(camera.dahua).channel.inc().toString()
    private val session = DahuaSession(camera, 2L)
    private val lock = Any()
    /**
     * Read and set without the lock, so `close` can mark the driver closing while another thread
     * is inside `move`.
     */
    private val closing = AtomicBoolean(false)
    private var closed = false
    private var caps: Caps? = null
    private var pending: Command? = null

    override fun discover(): CameraPtzState = synchronized(lock) {
        checkOpen()
        // Cleared first, so a failed fetch or parse leaves `move` refusing to run instead of using
        // old capabilities.
        caps = null
        parseCaps(
            session.text(PTZ_PATH, linkedMapOf("action" to "getCurrentProtocolCaps", "channel" to channel)),
        ).also { caps = it }.state
    }

    override fun move(direction: String) = synchronized(lock) {
        checkOpen()
        // A movement whose stop failed stays pending, so callers must call `stop` successfully
        // before moving again.
        check(pending == null) { "Dahua PTZ stop must succeed before another movement" }
        val capabilities = checkNotNull(caps) { "Discover Dahua PTZ capabilities first" }
        val command = when (direction) {
            "in", "out" -> {
                require(capabilities.zoom) { "Dahua zoom is not advertised" }
                Command(if (direction == "in") "ZoomTele" else "ZoomWide", 0)
            }
            "up", "down", "left", "right" -> {
                require(capabilities.state.panTilt) { "Dahua pan/tilt is not advertised" }
                val code = when (direction) { "up" -> "Up"; "down" -> "Down"; "left" -> "Left"; else -> "Right" }
                // The `panTilt` check already requires both speeds to be non-null, so the
                // `requireNotNull` below succeeds whenever that check passed.
                val speed = if (direction == "left" || direction == "right") capabilities.pan else capabilities.tilt
                Command(code, requireNotNull(speed))
            }
            else -> throw IllegalArgumentException("Unsupported Dahua PTZ direction")
        }
        pending = command
        try {
            send("start", command)
            // Once `close` has begun, the step wait is skipped so the stop follows immediately.
            if (!closing.get()) Thread.sleep(STEP_MILLIS)
        } catch (error: Throwable) {
            // `Thread.interrupted` clears the flag so the stop request can run. The flag is
            // restored before rethrowing, and any stop failure is attached as suppressed.
            val interrupted = Thread.interrupted() || error is InterruptedException
            try { stopPending() } catch (suppressed: Throwable) { error.addSuppressed(suppressed) }
            if (interrupted) Thread.currentThread().interrupt()
            throw error
        }
        // The success path also clears the interrupt flag around the stop and restores it
        // afterwards.
        val interrupted = Thread.interrupted()
        try { stopPending() } finally { if (interrupted) Thread.currentThread().interrupt() }
    }

    override fun stop() = synchronized(lock) {
        checkOpen()
        stopPending()
    }

    override fun preset(token: String) {
        synchronized(lock) {
            checkOpen()
            throw UnsupportedOperationException("Dahua presets are not enabled")
        }
    }

    override fun close() {
        // Only the first call schedules shutdown, and later calls return at once.
        if (!closing.compareAndSet(false, true)) return
        Thread({
            // Waiting for the lock means shutdown runs after any `move` in progress has finished
            // its own stop.
            synchronized(lock) {
                try {
                    // The stop is tried up to twice with errors ignored, and the session is closed
                    // either way.
                    repeat(CLOSE_STOP_ATTEMPTS) {
                        if (pending != null) {
                            try { stopPending() } catch (ignored: Exception) { }
                        }
                    }
                } finally {
                    closed = true
                    try { session.close() } catch (ignored: Exception) { }
                }
            }
        }, "DahuaPtz-close").apply { isDaemon = true; start() }
    }

    private fun checkOpen() = check(!closing.get() && !closed) { "Dahua PTZ driver is closed" }
    /**
     * `pending` is cleared only after `send` returns normally, so a rejected or failed stop keeps
     * the command for a retry.
     */
    private fun stopPending() { pending?.let { send("stop", it); pending = null } }

    private fun send(action: String, command: Command) {
        val response = session.text(
            PTZ_PATH,
            linkedMapOf("action" to action, "channel" to channel, "code" to command.code, "arg1" to "0", "arg2" to command.speed.toString(), "arg3" to "0"),
        ).trim()
        // Any body other than `OK`, after trimming, counts as a rejection.
        if (response != "OK") throw IOException("Dahua PTZ $action rejected")
    }

    private data class Command(val code: String, val speed: Int)
    private data class Caps(val pan: Int?, val tilt: Int?, val zoom: Boolean) {
        val state: CameraPtzState get() = CameraPtzState(pan != null && tilt != null, zoom, emptyList())
    }

    @Throws(IOException::class)
    private fun parseCaps(text: String): Caps {
        if (text.length > 65_536) throw IOException("Dahua PTZ capabilities too large")
        val values = LinkedHashMap<String, String>()
        text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val pair = line.split('=', limit = 2)
            // Each non-blank line must be `key=value` with a `caps.` key, and a repeated key is
            // also malformed.
            if (pair.size != 2 || !pair[0].startsWith("caps.") || values.put(pair[0], pair[1].trim()) != null) {
                throw IOException("Malformed Dahua PTZ capabilities")
            }
        }
        if (values.isEmpty()) throw IOException("Missing Dahua PTZ capabilities")
        fun flag(name: String): Boolean = when (values["caps.$name"]) {
            "true" -> true
            "false" -> false
            // A missing flag reads as unsupported.
            null -> false
            else -> throw IOException("Malformed Dahua PTZ capability flag")
        }
        // Uses the advertised minimum speed when it does not exceed min(max, 8).
        fun speed(axis: String): Int? {
            fun number(suffix: String): Int? {
                val value = values["caps.${axis}Speed$suffix"] ?: return null
                // Only one to three digits are accepted, so values such as `+5` or `1000` throw.
                return value.takeIf { it.matches(Regex("[0-9]{1,3}")) }?.toIntOrNull()
                    ?: throw IOException("Malformed Dahua PTZ speed")
            }
            val min = number("Min"); val max = number("Max")
            // An axis missing either bound gets no speed, which makes `panTilt` false.
            if (min == null || max == null) return null
            if (!(min in 1..255 && max in min..255)) throw IOException("Invalid Dahua PTZ speed range")
            // For example, min 3 and max 5 give 3, while min 9 and max 20 give null because 9
            // exceeds 8.
            return min.takeIf { it <= minOf(max, 8) }
        }
        val pan = flag("Pan"); val tilt = flag("Tile"); val zoom = flag("Zoom")
        val panSpeed = speed("Pan"); val tiltSpeed = speed("Tile")
        // A speed is kept only when its axis flag is true, so `caps.Pan=false` discards a valid
        // pan range.
        return Caps(panSpeed.takeIf { pan }, tiltSpeed.takeIf { tilt }, zoom)
    }

    private companion object {
        const val PTZ_PATH = "/cgi-bin/ptz.cgi"
        const val STEP_MILLIS = 150L
        const val CLOSE_STOP_ATTEMPTS = 2
    }
}
