/*
 * Battery percent, required within 0..100, plus a validated source entity id.
 */
package com.fenberix.app

data class HaBatteryReading(val percent: Int, val sourceEntityId: String) {
    init {
        require(percent in 0..100)
        require(validHaDashboardEntity(sourceEntityId))
    }
}
