package com.fenberix.app

/** Shinobi onboarding is owned by ShinobiSetupController. */
class ShinobiActivity : ProviderSetupActivity() {
    /**
     * Only the setup controller is supplied here; nothing else is overridden.
     */
    override fun createController() = ShinobiSetupController(this)
}
