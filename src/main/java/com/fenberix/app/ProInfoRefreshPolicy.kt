/*
 * Opens a retry window of 600000 elapsed-time units when a grant is present but invalid, and
 * closes it once valid. Refreshes may start only one at a time, and forced starts must be at least
 * 60000 units apart.
 */
package com.fenberix.app

class ProInfoRefreshPolicy {
    private var inFlight = false
    private var retryUntil: Long? = null
    private var lastForcedAttempt: Long? = null

    fun observe(grantPresent: Boolean, valid: Boolean, elapsed: Long) {
        if (valid) retryUntil = null
        else if (grantPresent && retryUntil == null) retryUntil = elapsed + 10 * 60_000L
    }

    fun needsCurrent(elapsed: Long): Boolean {
        val until = retryUntil ?: return false
        return elapsed < until
    }

    fun begin(force: Boolean, elapsed: Long): Boolean {
        if (inFlight) return false
        if (force) {
            lastForcedAttempt?.let { if (elapsed - it < 60_000L) return false }
        }
        inFlight = true
        if (force) lastForcedAttempt = elapsed
        return true
    }

    /**
     * Must follow each successful begin, or no later begin can succeed.
     */
    fun finished() {
        inFlight = false
    }
}
