/*
 * Flags for what a camera provider supports; pan, tilt and zoom default to off.
 */
package com.fenberix.app

data class ProviderCapabilities(
    val events: Boolean,
    val recordings: Boolean,
    val pan: Boolean = false,
    val tilt: Boolean = false,
    val zoom: Boolean = false
)
