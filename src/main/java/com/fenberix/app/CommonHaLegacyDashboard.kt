/*
 * Pairs a dashboard document with the key of its source.
 */
package com.fenberix.app

data class CommonHaLegacyDashboard(val sourceKey: String, val document: HaDashboardDocument)
