/*
 * Holds one accessory's id, display name, on/off state and the switch directions it supports.
 */
package com.fenberix.app

data class CameraAccessory(
    val entityId: String,
    val name: String,
    val enabled: Boolean?,
    val canOn: Boolean,
    val canOff: Boolean,
) {
    val domain get() = entityId.substringBefore('.')
}
