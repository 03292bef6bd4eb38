/*
 * A data holder for one member's display values. Equality compares every field, including the
 * nullable error and battery.
 */
package com.fenberix.app

data class MemberRendering(
    val name: String,
    val state: String?,
    val canPower: Boolean,
    val pending: Boolean,
    val error: Int?,
    val battery: Int?,
)
