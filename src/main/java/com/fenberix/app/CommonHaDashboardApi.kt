/*
 * Merges several dashboard sources into one HaDashboardApi: each source gets a Slot, and its
 * entities are re-keyed through commonHaEntityId and recorded in routes so that later calls reach
 * the owning client. Refreshes run as ReadTasks on a shared pool. Each task carries the slot's
 * epoch at scheduling and commits only if that epoch is still current, so any newer refresh,
 * write, invalidation or close discards it. Writes hold the slot's io lock, bump the epoch and
 * mark the entity dirty until the next refresh. The allowed check runs before and after remote
 * work, and a denial or auth error marks the slot failed.
 */
package com.fenberix.app

import android.content.Context
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

/** Exposes authorized sources as a fail-closed union while keeping their transports private. */
class CommonHaDashboardApi internal constructor(
    sources: List<HaDashboardSource>,
    private val create: (HaDashboardSource) -> HaDashboardApi,
    private val allowed: (HaDashboardSource) -> Boolean
) : HaDashboardApi {
    constructor(context: Context, sources: List<HaDashboardSource>) : this(
        sources,
        { it.client(context) },
        { it.stillSaved(context) }
    )

    /**
     * Guards every mutable field of the slots, routes, outstanding, closed and both listeners;
     * notificationLock only serializes snapshot callbacks so two completions cannot deliver out of
     * step.
     */
    private val lock = Any()
    private val notificationLock = Any()
    private val slots = sources.map { Slot(it) }
    /**
     * Merged entity id to the owning slot and the entity as that source reported it; entries of a
     * failed slot stay until its next successful read replaces them.
     */
    private val routes = mutableMapOf<String, Binding>()
    /**
     * Tasks queued or running, kept so close can cancel them.
     */
    private val outstanding = mutableSetOf<ReadTask>()
    private var closed = false
    private var listener: (() -> Unit)? = null
    private var snapshotListener: ((List<HaDashboardEntity>) -> Unit)? = null

    init {
        // Nested union sources are rejected, and source keys must be unique.
        require(sources.none { it is CommonHaDashboardSource })
        require(sources.map { it.key }.distinct().size == sources.size)
    }

    /**
     * Sources whose last read failed or whose access check was denied.
     */
    val failedSourceTitles: List<String> get() = synchronized(lock) {
        slots.filter { it.failed }.map { it.source.title }
    }

    val pendingSourceTitles: List<String> get() = synchronized(lock) {
        slots.filter { it.pending > 0 }.map { it.source.title }
    }

    fun onSnapshotChanged(listener: ((List<HaDashboardEntity>) -> Unit)?) {
        synchronized(lock) { snapshotListener = listener }
    }

    private fun open() { synchronized(lock) { if (closed) throw IOException("Maison dashboard closed") } }

    /**
     * An exception from the access check counts as a denial.
     */
    private fun permitted(slot: Slot): Boolean = runCatching { allowed(slot.source) }.getOrDefault(false)

    /**
     * The second open check catches a close that happened while the access check ran.
     */
    private fun check(slot: Slot) {
        open()
        if (!permitted(slot)) {
            invalidate(slot)
            throw ProviderAccessException(401)
        }
        open()
    }

    /**
     * With expected set, a caller holding a stale ticket cannot mark a slot that has since been
     * refreshed; the epoch bump also makes in-flight reads discard their results.
     */
    private fun invalidate(
        slot: Slot,
        expected: Long? = null
    ) {
        synchronized(lock) {
            if (!closed && (expected == null || slot.epoch == expected)) {
                slot.epoch += 1
                slot.healthy = false
                slot.failed = true
            }
        }
    }

    /**
     * Yields null when closed, when the slot is unhealthy or when the entity is dirty, so callers
     * never act on stale data.
     */
    private fun binding(entityId: String): Binding? = synchronized(lock) {
        if (closed) null else routes[entityId]?.takeIf { it.slot.healthy && entityId !in it.slot.dirtyIds }
    }

    fun rawEntity(entityId: String): HaDashboardEntity? = binding(entityId)?.raw

    fun directSource(entityId: String): HaDashboardSource.Direct? =
        binding(entityId)?.slot?.source as? HaDashboardSource.Direct

    /**
     * Unhealthy slots and dirty entities still appear, but as state "unavailable", empty unit and
     * read-only; a healthy slot with entities a and b and b dirty yields a unchanged plus b marked
     * unavailable.
     */
    private fun snapshotLocked(): List<HaDashboardEntity> = Collections.unmodifiableList(slots.flatMap { slot ->
        slot.visible.map { entity ->
            if (!slot.healthy || entity.entityId in slot.dirtyIds) {
                entity.copy(state = "unavailable", unit = "", readOnly = true)
            } else entity
        }
    })

    /**
     * The client is created outside the lock; if the union closed meanwhile the new client is
     * closed and the call fails.
     */
    private fun client(slot: Slot): HaDashboardApi {
        synchronized(lock) { slot.api }?.let { return it }
        val created = create(slot.source)
        if (synchronized(lock) { if (closed) true else { slot.api = created; false } }) {
            created.close()
            throw IOException("Maison dashboard closed")
        }
        created.onBatteryMetadataChanged {
            // Battery notices are forwarded only while this client is still the slot's current one
            // and the slot is healthy.
            synchronized(lock) { listener.takeIf { !closed && slot.healthy && slot.api === created } }?.invoke()
        }
        return created
    }

    private fun current(slot: Slot, ticket: Long) = synchronized(lock) { !closed && slot.epoch == ticket }

    /**
     * Returns true when the result, success or failure, was committed, and false when a newer
     * epoch or close superseded it. Holding io keeps reads and writes for one slot from
     * overlapping.
     */
    private fun performRead(slot: Slot, ticket: Long): Boolean {
        var locked = false
        try {
            slot.io.lockInterruptibly()
            locked = true
            if (!current(slot, ticket)) return false
            if (!permitted(slot)) throw ProviderAccessException(401)
            if (!current(slot, ticket)) return false
            val raw = client(slot).states()
            // Bridged and cloud account entities are exposed read-only.
            val hosted = if (slot.source is HaDashboardSource.Bridge || slot.source is CloudMaisonDashboardSource.Account) {
                raw.map { entity -> entity.copy(readOnly = true) }
            } else raw.toList()
            // At most 20,000 entities with valid, distinct ids; a violation throws into the catch
            // below and marks the slot failed.
            require(hosted.size <= 20_000 && hosted.all { validHaDashboardEntity(it.entityId) } &&
                hosted.map { it.entityId }.distinct().size == hosted.size)
            val origin = commonOrigin(slot.source)
            val newRoutes = hosted.associate { entity ->
                commonHaEntityId(slot.source.key, entity.entityId) to Binding(slot, entity)
            }
            val visible = Collections.unmodifiableList(newRoutes.map { (id, binding) ->
                binding.raw.copy(entityId = id, origin = origin)
            })
            // Permission is checked again after the remote fetch, because access may have been
            // revoked during it.
            if (!permitted(slot)) throw ProviderAccessException(401)
            return synchronized(lock) {
                if (closed || slot.epoch != ticket) false else {
                    // The slot's old ids are removed first, so entities the source no longer
                    // reports disappear from routes.
                    slot.ids.forEach(routes::remove)
                    routes.putAll(newRoutes)
                    slot.ids = newRoutes.keys
                    slot.visible = visible
                    slot.dirtyIds.clear()
                    slot.healthy = true
                    slot.failed = false
                    true
                }
            }
        } catch (cause: Exception) {
            // Restores the interrupt flag that the catch cleared.
            if (cause is InterruptedException) Thread.currentThread().interrupt()
            // Old routes and visible entities are kept, so the snapshot shows them as unavailable;
            // returning true still triggers a snapshot notice.
            return synchronized(lock) {
                if (closed || slot.epoch != ticket) false else {
                    slot.healthy = false
                    slot.failed = true
                    true
                }
            }
        } finally {
            if (locked) slot.io.unlock()
        }
    }

    /**
     * The snapshot is taken under lock, but the listener runs outside it, and its exceptions are
     * swallowed.
     */
    private fun emit(slot: Slot, ticket: Long) {
        synchronized(notificationLock) {
            val callback = synchronized(lock) { if (!closed && slot.epoch == ticket) snapshotListener?.let { it to snapshotLocked() } else null }
            callback?.let { (notify, visible) -> runCatching { notify(visible) } }
        }
    }

    /**
     * cancel(true) interrupts a running task; remove drops one still queued.
     */
    private fun cancel(tasks: List<ReadTask>) { tasks.forEach { it.cancel(true); readers.remove(it) } }

    /** Refreshes the source owning [entityId], or every source when it is null, and returns the merged snapshot. */
    fun statesFor(entityId: String?): List<HaDashboardEntity> {
        open()
        // Routes still include entities of unhealthy slots, so a refresh can target a failed
        // source.
        val targets = synchronized(lock) {
            if (entityId != null) listOf(routes[entityId]?.slot ?: throw IOException("Unknown Maison entity"))
            else slots
        }
        val tasks = mutableListOf<ReadTask>()
        try {
            targets.forEach { slot ->
                val task = synchronized(lock) {
                    if (closed) throw IOException("Maison dashboard closed")
                    // Each new request supersedes older ones: if a task with epoch 5 is running
                    // and this makes 6, task 5 later sees 6 != 5 and commits nothing.
                    slot.epoch += 1
                    ReadTask(slot, slot.epoch).also {
                        slot.pending += 1
                        outstanding += it
                        tasks += it
                    }
                }
                readers.execute(task)
            }
            // performRead catches every Exception, so get throws mainly on cancellation,
            // interruption or a non-Exception throwable.
            tasks.forEach { it.get() }
            open()
            return synchronized(lock) {
                // Fails only when every source is down; with no sources an empty list is returned.
                if (slots.isNotEmpty() && slots.none { it.healthy }) throw IOException("All Maison sources unavailable")
                snapshotLocked()
            }
        } catch (cause: InterruptedException) {
            cancel(tasks)
            Thread.currentThread().interrupt()
            throw IOException("Maison read cancelled")
        } catch (cause: CancellationException) {
            cancel(tasks)
            throw IOException("Maison read cancelled")
        } catch (_: RejectedExecutionException) {
            cancel(tasks)
            throw IOException("Maison read queue full")
        } catch (_: ExecutionException) {
            cancel(tasks)
            throw IOException("Maison read unavailable")
        }
    }

    override fun states(): List<HaDashboardEntity> = statesFor(null)

    /**
     * Reads without taking io, then discards the result if the slot's epoch moved while the call
     * ran.
     */
    private fun <T> auxiliary(id: String, action: (HaDashboardApi, HaDashboardEntity) -> T): T {
        val target = binding(id) ?: throw IOException("Unknown or unavailable Maison entity")
        check(target.slot)
        val (api, ticket) = synchronized(lock) {
            // The identity check detects a refresh that replaced this binding after it was looked
            // up.
            if (closed || !target.slot.healthy || routes[id] !== target) throw IOException("Maison source changed")
            (target.slot.api ?: throw IOException("Maison source unavailable")) to target.slot.epoch
        }
        return try {
            action(api, target.raw).also {
                check(target.slot)
                if (!current(target.slot, ticket)) throw IOException("Maison auxiliary result superseded")
            }
        } catch (cause: Exception) {
            // Auth failures invalidate only under the same ticket, so a newer refresh's state is
            // not overwritten.
            if (cause is ProviderAccessException || cause is HomeAssistantAuthException) invalidate(target.slot, ticket)
            throw cause
        }
    }

    /**
     * Non-mutating calls go to auxiliary; the rest run under the slot's io lock, serialized with
     * its reads.
     */
    private fun <T> read(id: String, mutate: Boolean = false, action: (HaDashboardApi, HaDashboardEntity) -> T): T {
        if (!mutate) return auxiliary(id, action)
        open()
        val slot = synchronized(lock) { routes[id]?.slot } ?: throw IOException("Unknown Maison entity")
        try { slot.io.lockInterruptibly() } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException("Maison operation cancelled")
        }
        try {
            check(slot)
            // The entity must still belong to the slot whose lock is held, in case routes changed
            // before the lock was taken.
            val target = binding(id)?.takeIf { it.slot == slot } ?: throw IOException("Unknown or unavailable Maison entity")
            if (mutate && (target.raw.readOnly || !target.raw.available)) throw IOException("Read-only or unavailable Maison entity")
            val api = synchronized(lock) { slot.api } ?: throw IOException("Maison source unavailable")
            // Supersedes in-flight reads and hides the entity until the next refresh.
            if (mutate) synchronized(lock) {
                slot.epoch += 1
                slot.dirtyIds += id
            }
            return try {
                action(api, target.raw).also { check(slot) }
            } catch (cause: Exception) {
                // This invalidation is unconditional, unlike auxiliary's ticket-bound one.
                if (cause is ProviderAccessException || cause is HomeAssistantAuthException) invalidate(slot)
                throw cause
            }
        } finally {
            slot.io.unlock()
        }
    }

    override fun forecast(entityId: String) = read(entityId) { api, raw -> api.forecast(raw.entityId) }

    override fun history(entityId: String, unit: String, start: Long, end: Long) =
        read(entityId) { api, raw -> api.history(raw.entityId, unit, start, end) }

    override fun setPower(entityId: String, enabled: Boolean) = read(entityId, true) { api, raw -> api.setPower(raw.entityId, enabled) }

    override fun setLight(entity: HaDashboardEntity, change: HaLightChange) =
        read(entity.entityId, true) { api, raw -> api.setLight(raw, change) }

    override fun setCover(entity: HaDashboardEntity, change: HaCoverChange) =
        read(entity.entityId, true) { api, raw -> api.setCover(raw, change) }

    override fun setAlarm(entity: HaDashboardEntity, action: HaAlarmAction, code: String?) =
        read(entity.entityId, true) { api, raw -> api.setAlarm(raw, action, code) }

    override fun setTemperature(entity: HaDashboardEntity, temperature: Double) =
        read(entity.entityId, true) { api, raw -> api.setTemperature(raw, temperature) }

    override fun setHvacMode(entity: HaDashboardEntity, mode: String) =
        read(entity.entityId, true) { api, raw -> api.setHvacMode(raw, mode) }

    override fun runFavorite(entity: HaDashboardEntity) = read(entity.entityId, true) { api, raw -> api.runFavorite(raw) }

    override fun onBatteryMetadataChanged(listener: (() -> Unit)?) {
        synchronized(lock) { this.listener = listener }
    }

    /**
     * Runs once. State is cleared under lock, and tasks are cancelled and clients closed outside
     * it, with errors from each client ignored.
     */
    override fun close() {
        val work: List<ReadTask>
        val clients: List<HaDashboardApi>
        synchronized(lock) {
            if (closed) return
            closed = true
            listener = null
            snapshotListener = null
            routes.clear()
            work = outstanding.toList()
            clients = slots.mapNotNull { it.api }
            slots.forEach {
                it.epoch += 1
                it.healthy = false
                it.api = null
            }
        }
        cancel(work)
        clients.forEach {
            runCatching { it.onBatteryMetadataChanged(null) }
            runCatching { it.close() }
        }
    }

    private data class Binding(val slot: Slot, val raw: HaDashboardEntity)

    private class Slot(val source: HaDashboardSource) {
        /**
         * Fair, so waiting reads and writes take turns in arrival order.
         */
        val io = ReentrantLock(true)
        var healthy = false
        var failed = false
        var api: HaDashboardApi? = null
        /**
         * Bumped by each refresh request, write, invalidation and close; tasks compare their
         * ticket against it.
         */
        var epoch = 0L
        var pending = 0
        /**
         * Merged ids written since the last successful refresh, cleared when that refresh commits.
         */
        val dirtyIds = mutableSetOf<String>()
        var ids = emptySet<String>()
        var visible = emptyList<HaDashboardEntity>()
    }

    private inner class ReadTask(
        val slot: Slot,
        val ticket: Long
    ) : FutureTask<Boolean>({ performRead(slot, ticket) }) {
        // Also runs on cancellation; pending is floored at zero, and only a committed result emits
        // a snapshot.
        override fun done() {
            synchronized(lock) {
                outstanding.remove(this)
                slot.pending = (slot.pending - 1).coerceAtLeast(0)
            }
            if (!isCancelled && runCatching { get() }.getOrDefault(false)) emit(slot, ticket)
        }
    }

    companion object {
        private val readerNumber = AtomicInteger()
        /**
         * Shared by all instances: four daemon threads and 64 queued tasks, beyond which
         * AbortPolicy throws RejectedExecutionException, reported as a full queue.
         */
        private val readers = ThreadPoolExecutor(
            4, 4, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(64),
            {
                Thread(it, "maison-read-${readerNumber.incrementAndGet()}")
                    .apply { isDaemon = true }
            },
            ThreadPoolExecutor.AbortPolicy()
        )
    }
}
