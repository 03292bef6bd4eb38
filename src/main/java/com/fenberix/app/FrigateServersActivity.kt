package com.fenberix.app

/** Frigate servers: add, edit, reconnect and remove them. */
class FrigateServersActivity : ProviderSetupActivity() {
    override fun createController() = FrigateServersSetupController(this)
}
