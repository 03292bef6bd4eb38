/*
 * Turns ConnectivityManager's default-network callback into the observer shape
 * ProBillingNetworkRecovery expects. Each subscription registers its own callback and returns an
 * AutoCloseable that unregisters that callback.
 */
package com.fenberix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal fun proInternetObserver(
    context: Context,
): ((Any?, Boolean) -> Unit) -> AutoCloseable {
    val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return { changed ->
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // A network counts as good only if it both claims internet and has been validated.
                changed(
                    network,
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                )
            }

            // Loss always reports false, which lets the consumer forget that network.
            override fun onLost(network: Network) = changed(network, false)
        }
        manager.registerDefaultNetworkCallback(callback)
        AutoCloseable { manager.unregisterNetworkCallback(callback) }
    }
}
