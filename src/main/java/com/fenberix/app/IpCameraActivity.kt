package com.fenberix.app

/** Generic IP camera setup. */
class IpCameraActivity : ProviderSetupActivity() {
    override fun createController() = IpCameraSetupController(this)
}
