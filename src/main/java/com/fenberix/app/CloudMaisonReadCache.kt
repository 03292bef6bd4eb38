/*
 * Keeps per-key read state in a map capped at 64 keys and meters reads with sliding-window
 * budgets. `entry` drops keys idle for over a day and hands out the mutable `Entry` by reference.
 * `reserve` records two timestamps per read. The default clock is a monotonic millisecond count.
 */
package com.fenberix.app

import java.io.IOException
import java.util.ArrayDeque
import java.util.LinkedHashMap

class CloudMaisonReadCache(private val now: () -> Long = { System.nanoTime() / 1_000_000 }) {

    internal class Entry {
        var snapshot: List<HaDashboardEntity>? = null
        var selection: Set<String>? = null
        var grantFingerprint: String? = null
        val topology = mutableMapOf<String, Pair<Long, String>>()
        var nextRead = 0L
        var failure: IOException? = null
        var lastUsed = 0L
        val attempts = ArrayDeque<Long>()
        var cost = 1
    }

    internal fun entry(key: String): Entry = synchronized(entries) {
        val current = now()
        // Eviction runs on every lookup, before the capacity check, so idle keys free room for a
        // new one.
        entries.entries.removeAll { current - it.value.lastUsed > DAY }
        entries[key] ?: Entry().also {
            if (entries.size >= 64) throw IOException("CloudMaison read cache capacity")
            it.lastUsed = current
            entries[key] = it
        }
    }

    internal fun time(): Long = now()

    @Throws(IOException::class)
    internal fun reserve(entry: Entry, homeConnect: Boolean) {
        val current = now()
        val window = if (homeConnect) DAY else 60L * 60L * 1_000L
        val limit = if (homeConnect) 800 else 400
        // The window slides: Home Connect allows 800 attempts per day and the others 400 per hour,
        // which is 400 or 200 reads. With 399 attempts recorded, 399 + 2 > 400 throws and nothing
        // is added.
        while (entry.attempts.isNotEmpty() && current - entry.attempts.first >= window) entry.attempts.removeFirst()
        if (entry.attempts.size + ATTEMPTS_PER_READ > limit) {
            throw IOException("CloudMaison read budget exhausted")
        }
        repeat(ATTEMPTS_PER_READ) { entry.attempts.addLast(current) }
    }

    private val entries = LinkedHashMap<String, Entry>()

    companion object {
        const val ATTEMPTS_PER_READ = 2
        const val DAY = 86_400_000L
        const val TOPOLOGY_TTL = 15L * 60L * 1_000L
        /** Process-owned shared state. */
        internal val shared = CloudMaisonReadCache()
    }
}
