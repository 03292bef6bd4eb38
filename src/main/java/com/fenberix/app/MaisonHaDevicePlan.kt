/*
 * Pairs a save status with rewritten dashboard documents, keyed by integer.
 */
package com.fenberix.app

internal data class MaisonHaDevicePlan(
    val status: MaisonHaSaveStatus,
    val documents: Map<Int, HaDashboardDocument> = emptyMap(),
)
