package com.fenberix.app

data class LocalEventSummary(
    val counts: Map<LocalEventCategory, Int>,
    val cameras: List<LocalCameraCount>
) {
    /**
     * Recomputed from counts on each access. Empty counts give 0, and cameras are not included.
     */
    val total: Int get() = counts.values.sum()
}
