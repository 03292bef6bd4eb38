/*
 * Provider setup screen that supplies ReolinkSetupController to its base class.
 */
package com.fenberix.app

class ReolinkActivity : ProviderSetupActivity() {
    override fun createController() = ReolinkSetupController(this)
}
