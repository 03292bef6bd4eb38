/*
 * Runs one cancellable session at a time: it subscribes to changes through observe, looks up a
 * server on a single background thread, and hands the result to ready through deliver. Each begin
 * or stop increments generation under lock, and every step checks its token against it, so work
 * from a superseded session is dropped. A change notification ends the session the way stop does:
 * it cancels the task, closes the subscription and calls invalidated, unless another begin or stop
 * has happened since. After close, begin does nothing.
 */
package com.fenberix.app

import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal class FrigateTalkSourceGate(
    private val lookup: () -> FrigateServer?,
    private val observe: (onChanged: () -> Unit) -> Closeable,
    private val deliver: (action: () -> Unit) -> Unit,
    private val invalidated: () -> Unit,
) : Closeable {
    private val lock = Any()
    private val worker = Executors.newSingleThreadExecutor()
    private var observation: Closeable? = null
    private var task: Future<*>? = null
    private var generation = 0L
    private var closed = false
    @Volatile var held = false
        private set

    fun begin(ready: (FrigateServer?) -> Unit) {
        // Tears down any previous session first, outside the lock, so its task is cancelled and
        // its subscription closed before a new token is issued.
        stop()
        synchronized(lock) {
            if (closed) return
            held = true
            val token = ++generation
            task = worker.submit {
                try {
                    if (!current(token)) return@submit
                    val subscription = observe { changed(token) }
                    // Rechecked under the lock because stop or a change may have run while observe
                    // was subscribing; in that case the new subscription is closed instead of
                    // kept.
                    val installed = synchronized(lock) {
                        if (!current(token)) {
                            false
                        } else {
                            observation = subscription
                            true
                        }
                    }
                    if (!installed) {
                        subscription.close()
                        return@submit
                    }
                    if (!current(token)) return@submit
                    val server = lookup()
                    deliver {
                        if (current(token)) ready(server)
                    }
                } catch (_: Exception) {
                    deliver {
                        if (current(token)) ready(null)
                    }
                }
            }
        }
    }

    private fun changed(token: Long) {
        val cancellation = synchronized(lock) {
            if (!current(token)) return
            held = false
            generation++
            val release = observation to task
            observation = null
            task = null
            release
        }
        val obsoleteTask = cancellation.second
        obsoleteTask?.cancel(true)
        runCatching { cancellation.first?.close() }
        deliver {
            val retracted = synchronized(lock) {
                // For token 3, the change sets generation to 4; a later begin or stop makes it 5
                // or more, and invalidated is skipped.
                !closed && !held && generation == token + 1
            }
            if (retracted) invalidated()
        }
    }

    fun stop() {
        val cancellation = synchronized(lock) {
            held = false
            generation++
            val release = observation to task
            observation = null
            task = null
            release
        }
        val obsoleteTask = cancellation.second
        obsoleteTask?.cancel(true)
        runCatching { cancellation.first?.close() }
    }

    override fun close() {
        synchronized(lock) { closed = true }
        stop()
        worker.shutdownNow()
    }

    // A token stays valid only while the gate is held, open and no newer generation has started.
    private fun current(token: Long): Boolean =
        synchronized(lock) { held && !closed && generation == token }
}
