/*
 * Supplies an OnvifSetupController to the shared ProviderSetupActivity flow.
 */
package com.fenberix.app

/** ONVIF camera setup. */
class OnvifActivity : ProviderSetupActivity() {
    override fun createController() = OnvifSetupController(this)
}
