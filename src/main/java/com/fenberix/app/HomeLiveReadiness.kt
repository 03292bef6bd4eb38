/*
 * Decides when to open, and reports progress, from frames received, the visible cameras, a start
 * time and a minimum display time.
 */
package com.fenberix.app

// Tracks which visible cameras have delivered a frame to decide when to open.
class HomeLiveReadiness(
    private val cameras: Set<String>,
    private val startedAt: Long,
    private val waitForFrames: Boolean = true,
    private val minimumVisibleUntil: Long = 0L,
) {
    private val ready = mutableSetOf<String>()
    private var visible: Set<String>? = null

    fun frame(key: String) { if (key in cameras) ready += key }
    fun watchVisible(keys: Set<String>) { visible = keys.intersect(cameras) }

    val progress: Float
        get() {
            val targets = visible?.takeIf { it.isNotEmpty() } ?: return 0.35f
            // For example, 2 of 4 visible cameras ready gives 0.35 + 0.6 × 0.5 = 0.65; with no
            // visible cameras it stays at 0.35.
            return 0.35f + 0.6f * (targets.count { it in ready }.toFloat() / targets.size)
        }

    fun minimumRemaining(now: Long): Long = (minimumVisibleUntil - now).coerceAtLeast(0L)

    fun shouldOpen(now: Long): Boolean {
        if (minimumRemaining(now) != 0L) return false
        // Before watchVisible is called, only the 12-second timeout can open it.
        val targets = visible ?: return now - startedAt >= TIMEOUT_MS
        return !waitForFrames || targets.isEmpty() || targets.any { it in ready } ||
            now - startedAt >= TIMEOUT_MS
    }
    companion object { const val TIMEOUT_MS = 12_000L }
}
