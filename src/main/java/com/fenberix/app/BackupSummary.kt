/*
 * Counts for one backup; review and note counts default to zero.
 */
package com.fenberix.app

data class BackupSummary(
    val connectionCount: Int,
    val cameraCount: Int,
    val dashboardCount: Int,
    val reviewCount: Int = 0,
    val noteCount: Int = 0
)
