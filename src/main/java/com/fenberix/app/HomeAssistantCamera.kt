/*
 * Holds one camera entity's id, display name and whether it is available.
 */
package com.fenberix.app

data class HomeAssistantCamera(val entityId: String, val name: String, val available: Boolean)
