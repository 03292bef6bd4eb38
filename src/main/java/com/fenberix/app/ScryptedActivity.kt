/*
 * Setup screen whose only job is to supply a ScryptedSetupController to its base activity.
 */
package com.fenberix.app

class ScryptedActivity : ProviderSetupActivity() {
    override fun createController(): ScryptedSetupController =
        ScryptedSetupController(this)
}
