/*
 * Gives camera code the device's default network as an untyped value and reports changes until the
 * caller closes the returned handle.
 */
package com.fenberix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

internal class AndroidCameraNetworkSource(context: Context) : CameraNetworkSource {
    private val manager = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    override fun current(): Any? = manager.activeNetwork

    override fun observe(changed: (Any?) -> Unit): AutoCloseable {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = changed(network)

            override fun onLost(network: Network) {
                // On loss, reports the active network only if it is a different one; otherwise
                // observers get null.
                val replacement = manager.activeNetwork?.takeUnless { it == network }
                changed(replacement)
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        // Each observe call registers its own callback, and closing the handle unregisters that
        // callback only.
        return AutoCloseable { manager.unregisterNetworkCallback(callback) }
    }
}
