/*
 * Starts a network discovery search only while the discovery view is shown and the app lock is not
 * locked.
 */
package com.fenberix.app

import android.view.View

internal class DiscoveryPreDrawRunnable(private val view: View, private val discovery: NetworkDiscoveryView, private val activity: MainActivity) : Runnable {
    override fun run() { if (discovery.isShown && !activity.appLock.locked) discovery.search() }
}
