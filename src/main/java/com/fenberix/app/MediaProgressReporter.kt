/*
 * Turns byte counts into MediaTransferProgress events, dropping repeated counts and limiting
 * updates by a millisecond clock.
 */
package com.fenberix.app

class MediaProgressReporter(
    private val total: Long,
    private val listener: (MediaTransferProgress) -> Unit,
    private val time: () -> Long = { System.nanoTime() / 1_000_000 }
) {
    private var last = -1L
    private var next = 0L

    fun update(bytes: Long, force: Boolean = false) {
        if (bytes == last) return
        val now = time()
        // The first report, forced reports, and reaching a known total all skip the throttle.
        if (last >= 0 && !force && (total < 0 || bytes != total) && now < next) return
        last = bytes
        // Throttle intermediate updates to one every 200 ms.
        next = now + 200
        listener(MediaTransferProgress(bytes, total))
    }
}
