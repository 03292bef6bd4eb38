/*
 * Setup screen whose only change is supplying a BridgeSetupController.
 */
package com.fenberix.app

class BridgeActivity : ProviderSetupActivity() {
    override fun createController(): BridgeSetupController = BridgeSetupController(this)
}
