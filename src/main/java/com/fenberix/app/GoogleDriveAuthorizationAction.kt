/*
 * Adapts the activity's authorize method into a function that takes an account string.
 */
package com.fenberix.app

internal class GoogleDriveAuthorizationAction(
    private val activity: GoogleDriveBackupActivity,
) : (String) -> Unit {
    override fun invoke(account: String) {
        activity.authorize(account)
    }
}
