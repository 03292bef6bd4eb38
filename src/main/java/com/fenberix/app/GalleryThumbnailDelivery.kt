package com.fenberix.app

/**
 * Hands values made off the main thread to a consumer through [post]. Once closed, every value
 * still waiting and every later one goes to [recycle] instead, and the waiting runnables are
 * removed with [remove].
 */
internal class GalleryThumbnailDelivery<T>(
    private val post: (Runnable) -> Boolean,
    private val remove: (Runnable) -> Unit,
    private val recycle: (T) -> Unit,
) {
    // Runnables posted but not yet run, with the value each carries; guarded by this.
    private val pending = LinkedHashMap<Runnable, T>()
    private var closed = false

    fun deliver(value: T, consumer: (T) -> Unit) {
        lateinit var runnable: Runnable
        runnable = Runnable {
            // A runnable no longer in pending was taken by close, which recycled its value.
            val taken = synchronized(this) { pending.containsKey(runnable).also { pending.remove(runnable) } }
            if (taken) consumer(value)
        }
        val open = synchronized(this) {
            if (!closed) pending[runnable] = value
            !closed
        }
        if (!open) return recycle(value)
        // A refused post (the looper is quitting) never runs, so the value is recycled here unless
        // close got to it first.
        if (!post(runnable)) {
            val dropped = synchronized(this) { pending.containsKey(runnable).also { pending.remove(runnable) } }
            if (dropped) recycle(value)
        }
    }

    fun close() {
        val waiting = synchronized(this) {
            closed = true
            pending.toList().also { pending.clear() }
        }
        for ((runnable, value) in waiting) {
            remove(runnable)
            recycle(value)
        }
    }
}
