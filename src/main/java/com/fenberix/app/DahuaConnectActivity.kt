/*
 * Provider setup activity that supplies DahuaConnectSetupController as its controller.
 */
package com.fenberix.app

class DahuaConnectActivity : ProviderSetupActivity() {
    override fun createController() = DahuaConnectSetupController(this)
}
