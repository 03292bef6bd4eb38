/*
 * Keeps a device map loaded by readDevices and passes it to attachHaBatteries with the entities,
 * but only while the last successful load is under five minutes old. Otherwise it passes an empty
 * map. decorate may start a background load on one daemon thread, then reads the cache under the
 * lock. The pending flag allows one load at a time, and nextRead spaces loads apart. A success
 * keeps the map for five minutes, and a failure clears it and allows a retry after one minute.
 * close stops the worker, after which decorate always passes an empty map.
 */
package com.fenberix.app

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class HaBatteryRegistry(
    private val readDevices: () -> Map<String, String>,
    private val clock: () -> Long = {
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime())
    },
) : Closeable {
    @Volatile
    private var devices: Map<String, String> = emptyMap()
    // Both times are clock milliseconds. MIN_VALUE means already expired, or that a load may start
    // now.
    private var verifiedUntil = Long.MIN_VALUE
    private var nextRead = Long.MIN_VALUE
    private var pending = false
    private var closed = false
    private var worker: ExecutorService? = null

    @Volatile
    var onChanged: (() -> Unit)? = null

    fun decorate(entities: List<HaDashboardEntity>): List<HaDashboardEntity> {
        refreshIfNeeded(entities)
        val fresh = synchronized(this) {
            // For example, a success at 1_000 gives verifiedUntil 301_000. From then on the map is
            // hidden until a later load succeeds.
            val current = if (!closed && clock() < verifiedUntil) {
                devices
            } else {
                emptyMap()
            }
            current
        }
        return attachHaBatteries(entities, fresh)
    }

    // Device batteries are only read when a contact lacks its own battery reading and sensors are present.
    @Synchronized
    private fun refreshIfNeeded(entities: List<HaDashboardEntity>) {
        if (closed || pending || clock() < nextRead) return
        val neededDevice = entities.any { entity ->
            haBatteryContact(entity) &&
                entity.batteryContextComplete &&
                entity.battery?.sourceEntityId != entity.entityId
        }
        // A load runs only if some complete contact lacks its own battery and at least one battery
        // sensor is in the list.
        if (!neededDevice || entities.none(::haBatterySensor)) return
        pending = true
        val executor = worker ?: Executors.newSingleThreadExecutor { task ->
            Thread(task, "ha-battery-read").apply { isDaemon = true }
        }.also { worker = it }
        executor.execute {
            // Skips the load when close ran before the task started.
            if (synchronized(this) { closed }) return@execute
            val loaded = runCatching { readDevices().toMap() }
            val callback = synchronized(this) {
                if (closed) {
                    pending = false
                    return@synchronized null
                }
                val now = clock()
                val newDevices = loaded.getOrDefault(emptyMap())
                // A success after expiry counts as a change even with an equal map, so listeners
                // redraw once the batteries show again.
                val changed = devices != newDevices ||
                    (loaded.isSuccess && now >= verifiedUntil)
                devices = newDevices
                verifiedUntil = if (loaded.isSuccess) {
                    now + 300_000L
                } else {
                    Long.MIN_VALUE
                }
                nextRead = now + if (loaded.isSuccess) {
                    300_000L
                } else {
                    60_000L
                }
                pending = false
                onChanged.takeIf { changed }
            }
            // The callback runs outside the lock, and not at all once closed.
            if (!synchronized(this) { closed }) {
                callback?.invoke()
            }
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        onChanged = null
        devices = emptyMap()
        verifiedUntil = Long.MIN_VALUE
        worker?.shutdownNow()
        worker = null
        pending = false
    }
}
