/*
 * Runs history reads one at a time on the supplied executor and keeps only the newest request.
 * Offering a read closes the scope of any queued or running read and replaces the queued job. A
 * single drain loop stays scheduled while jobs remain, and all three fields change only under one
 * lock.
 */
package com.fenberix.app

internal class HaHistoryReader(private val execute: (() -> Unit) -> Unit) {
    private data class Job(val scope: HaHistoryReadScope, val read: () -> Unit)

    private val lock = Any()
    private var queued: Job? = null
    private var running: HaHistoryReadScope? = null
    private var scheduled = false

    fun offer(scope: HaHistoryReadScope, read: () -> Unit) {
        val start: Boolean
        synchronized(lock) {
            queued?.scope?.close()
            running?.close()
            queued = Job(scope, read)
            // Only the caller that flips scheduled from false starts a drain; later offers just
            // replace the queued job.
            start = !scheduled
            if (start) scheduled = true
        }
        if (start) execute(::drain)
    }

    fun cancel() = synchronized(lock) {
        queued?.scope?.close()
        queued = null
        running?.close()
    }

    private fun drain() {
        while (true) {
            val job = synchronized(lock) {
                val next = queued
                queued = null
                if (next == null) {
                    scheduled = false
                    running = null
                } else {
                    running = next.scope
                }
                next
            } ?: return
            try {
                // A job whose scope was closed while it waited is skipped without running its
                // read.
                if (job.scope.active) job.read()
            } finally {
                // Cleared after the read, even when it throws, so a later cancel does not close a
                // finished scope.
                synchronized(lock) { if (running === job.scope) running = null }
            }
        }
    }
}
