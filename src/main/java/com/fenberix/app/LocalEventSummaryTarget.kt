/*
 * Identifies what a summary link opens: one camera or one event category.
 */
package com.fenberix.app

sealed class LocalEventSummaryTarget {
    data class Camera(val camera: String): LocalEventSummaryTarget()
    data class Category(val category: LocalEventCategory): LocalEventSummaryTarget()
}
