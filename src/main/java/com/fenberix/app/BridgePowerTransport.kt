/*
 * Adds a call to the media transport that switches an entity's power on or off.
 */
package com.fenberix.app

interface BridgePowerTransport : BridgeMediaTransport {
    fun postPower(entityId: String, enabled: Boolean, cancelled: () -> Boolean): BridgeReply
}
