/*
 * Loads thumbnails for the visible keys, with at most maxActive requests running at once, and
 * keeps results in an LRU cache limited by byte size. setVisible replaces the visible set, cancels
 * requests for keys that are no longer visible, delivers cached values right away and then calls
 * pump to start new work. Each finished request frees a slot and calls pump again. A key in
 * settled has already been answered, so it is not requested again while it stays visible. After
 * close, the loader ignores setVisible and late callbacks. readTimelineThumbnailBytes reads a
 * stream into memory under a size cap.
 */
package com.fenberix.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.LinkedHashMap

class TimelineThumbnailLoader<T>(
    private val maxActive: Int = 2,
    private val maxVisible: Int = 250,
    private val maxCacheBytes: Int = 8 * 1024 * 1024,
    private val byteSize: (T) -> Int,
    private val create: (String) -> Request<T>
) {
    private class Active<T>(val key: String, val request: Request<T>, var cancelled: Boolean = false)
    private data class Cached<T>(val value: T, val bytes: Int)

    interface Request<T> {
        fun cancel()
        fun start(done: (T?) -> Unit)
    }

    private val active = mutableListOf<Active<T>>()
    /**
     * Access order puts the least recently used entry first in iteration, and each cache[key]
     * lookup moves that entry to the end.
     */
    private val cache = LinkedHashMap<String, Cached<T>>(16, .75f, true)
    private var cacheBytes = 0
    private var visible = linkedSetOf<String>()
    private val settled = linkedSetOf<String>()
    private var closed = false
    private var deliver: (String, T) -> Unit = { _, _ -> }

    init {
        require(maxActive > 0 && maxVisible > 0 && maxCacheBytes >= 0)
    }

    fun setVisible(keys: List<String>, onResult: (String, T) -> Unit) {
        if (closed) return
        // Duplicates are dropped and at most maxVisible keys are kept, in the order given, which
        // is also the order in which loads start.
        visible = keys.asSequence().distinct().take(maxVisible).toCollection(linkedSetOf())
        deliver = onResult
        settled.retainAll(visible)
        active.filter { it.key !in visible && !it.cancelled }.forEach {
            it.cancelled = true
            it.request.cancel()
        }
        visible.forEach { key ->
            cache[key]?.let {
                settled += key
                deliver(key, it.value)
            }
        }
        pump()
    }

    private fun pump() {
        while (!closed && active.size < maxActive) {
            val next = visible.firstOrNull { key ->
                key !in settled && active.none { it.key == key && !it.cancelled }
            } ?: return
            val work = Active(next, create(next))
            active += work
            work.request.start { result ->
                if (!active.remove(work) || closed) return@start
                // A null result still marks the key as settled, so the failed load is not retried
                // while the key stays visible.
                if (!work.cancelled && next in visible) {
                    settled += next
                    result?.let {
                        remember(next, it)
                        deliver(next, it)
                    }
                }
                pump()
            }
        }
    }

    private fun remember(key: String, value: T) {
        val bytes = byteSize(value)
        // A value of zero bytes, or one larger than the whole budget, is still delivered but never
        // cached.
        if (bytes <= 0 || bytes > maxCacheBytes) return
        cache.remove(key)?.let { cacheBytes -= it.bytes }
        // Evict least recently used entries until the new value fits.
        while (cacheBytes > maxCacheBytes - bytes) {
            val eldest = cache.entries.iterator()
            cacheBytes -= eldest.next().value.bytes
            eldest.remove()
        }
        cache[key] = Cached(value, bytes)
        cacheBytes += bytes
    }

    fun close() {
        closed = true
        visible.clear()
        settled.clear()
        cache.clear()
        cacheBytes = 0
        deliver = { _, _ -> }
        // The list is copied and cleared before cancelling, so callbacks that fire during cancel
        // find nothing to remove and return at once.
        active.toList().also { active.clear() }.forEach { it.request.cancel() }
    }
}

fun readTimelineThumbnailBytes(input: InputStream, maxBytes: Int = 2 * 1024 * 1024): ByteArray {
    require(maxBytes >= 0)
    val result = ByteArrayOutputStream(minOf(maxBytes, 8192))
    val chunk = ByteArray(8192)
    while (true) {
        // Each read asks for at most one byte past the limit, so an oversized stream is detected
        // without being read in full; for example, with maxBytes 10 and 10 bytes already held, the
        // next read asks for 1 byte, and any byte returned throws.
        val read = input.read(chunk, 0, minOf(chunk.size.toLong(), maxBytes.toLong() - result.size() + 1L).toInt())
        if (read < 0) return result.toByteArray()
        if (read > maxBytes - result.size()) throw IOException("Preview too large")
        result.write(chunk, 0, read)
    }
}
