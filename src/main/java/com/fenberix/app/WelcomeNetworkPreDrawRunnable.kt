/*
 * Starts the discovery search only while its view is shown and the app lock is not engaged.
 */
package com.fenberix.app

import android.view.View

private class WelcomeNetworkPreDrawRunnable(
    private val holder: View,
    private val discovery: NetworkDiscoveryView,
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        if (discovery.isShown && !activity.appLock.locked) discovery.search()
    }
}
