/*
 * Immutable record of a three-day premium trial, checked on construction so that invalid
 * timestamps cannot exist.
 */
package com.fenberix.app

data class PremiumTrial(
    val startedAt: Long,
    val endsAt: Long,
    val lastSeenAt: Long = startedAt,
) {
    init {
        require(
            startedAt > 0L &&
                endsAt > startedAt &&
                // The trial lasts exactly three days, in milliseconds.
                endsAt - startedAt == 259_200_000L &&
                lastSeenAt >= startedAt,
        )
    }

    /**
     * Never moves lastSeenAt backwards: an earlier now leaves it unchanged, and a new copy is
     * returned.
     */
    fun observe(now: Long): PremiumTrial = copy(lastSeenAt = maxOf(lastSeenAt, now))
}
