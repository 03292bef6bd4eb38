package com.fenberix.app

import android.content.Context
import android.content.Intent

/** Shinobi onboarding is owned by ShinobiSetupController. */
class ShinobiActivity : ProviderSetupActivity() {
    /**
     * Only the setup controller is supplied here; nothing else is overridden.
     */
    override fun createController() = ShinobiSetupController(this)
}

/** Opens Shinobi setup with an endpoint found on the network. */
fun shinobiSetupIntent(context: Context, endpoint: String): Intent =
    Intent(context, ShinobiActivity::class.java).putExtra("discoveredEndpoint", endpoint)
