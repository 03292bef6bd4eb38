package com.fenberix.app

/** An ONVIF camera's settings: device information, imaging, profiles and services. */
class OnvifCameraSettingsActivity : ProviderSetupActivity() {
    override fun createController() = OnvifCameraSettingsSetupController(this)
}
