package com.fenberix.app

/** Only the newest provider request stays current. */
internal class ProviderTimelineRequests {
    @Volatile
    private var generation = 0L

    /**
     * Each call makes every earlier request stale.
     */
    fun begin(): Long {
        generation += 1
        return generation
    }

    /**
     * This makes every outstanding request stale without starting a new one.
     */
    fun cancel() {
        generation += 1
    }

    fun isCurrent(request: Long): Boolean = request == generation
}
