/*
 * Climate limits and modes. accepts requires min, max and a positive step, with the value inside
 * the bounds and on the step grid counted from min.
 */
package com.fenberix.app

import kotlin.math.abs
import kotlin.math.round

data class HaClimateState(
    val target: Double?,
    val min: Double?,
    val max: Double?,
    val step: Double?,
    val modes: List<String>,
    val singleTarget: Boolean,
    val action: String,
) {
    fun accepts(value: Double): Boolean {
        val minimum = min ?: return false
        val maximum = max ?: return false
        val increment = step ?: return false
        if (!value.isFinite() || value < minimum || value > maximum) return false
        // For example, min 16, step 0.5 and value 17.5 give offset 3.0, which is accepted. Value
        // 17.3 gives 2.6, which is rejected.
        val offset = (value - minimum) / increment
        return increment > 0 && abs(offset - round(offset)) < 0.00001
    }
}
