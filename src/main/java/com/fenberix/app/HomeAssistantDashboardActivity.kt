/*
 * Dashboard screen whose setup controller is a HomeAssistantDashboardController kept in dashboard,
 * and which closes without an exit animation.
 */
package com.fenberix.app

class HomeAssistantDashboardActivity : ProviderSetupActivity() {
    internal lateinit var dashboard: HomeAssistantDashboardController
        private set

    override fun createController(): HomeAssistantDashboardController =
        HomeAssistantDashboardController(this).also { dashboard = it }

    override fun finish() {
        super.finish()
        // Finish without an exit animation.
        overridePendingTransition(0, 0)
    }
}
