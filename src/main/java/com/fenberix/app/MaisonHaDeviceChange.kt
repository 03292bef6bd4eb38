/*
 * Pairs an HaDashboardDocument with an integer value called remaining.
 */
package com.fenberix.app

internal data class MaisonHaDeviceChange(
    val document: HaDashboardDocument,
    val remaining: Int,
)
