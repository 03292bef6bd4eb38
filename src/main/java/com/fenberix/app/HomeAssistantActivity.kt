/*
 * Binds the shared provider setup screen to a Home Assistant setup controller.
 */
package com.fenberix.app

class HomeAssistantActivity : ProviderSetupActivity() {
    override fun createController(): HomeAssistantSetupController =
        HomeAssistantSetupController(this)
}
