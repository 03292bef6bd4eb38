/*
 * Calls recovered whenever the observed default network turns internet-capable and validated,
 * remembering that network so repeat reports stay silent. Observer callbacks are posted to the
 * main thread; start subscribes once, and stop tears everything down so start can run again.
 */
package com.fenberix.app

import android.content.Context
import android.os.Handler
import android.os.Looper

class ProBillingNetworkRecovery(
    context: Context,
    private val recovered: () -> Unit,
    private val observe: ((Any?, Boolean) -> Unit) -> AutoCloseable = proInternetObserver(context),
) {
    private val handler = Handler(Looper.getMainLooper())
    private var subscription: AutoCloseable? = null
    private var validated: Any? = null
    private var generation = 0

    fun start() {
        if (subscription != null) return
        val local = ++generation
        // If observe throws, subscription stays null, so a later start can retry.
        subscription = runCatching {
            observe { network, good ->
                handler.post {
                    // Drops callbacks queued before a stop or from an earlier subscription,
                    // because stop bumps generation and clears subscription.
                    if (local != generation || subscription == null) return@post
                    when {
                        good && network != null && validated != network -> {
                            validated = network
                            recovered()
                        }
                        // Losing the remembered network forgets it, so its next validation fires
                        // recovered again; bad reports for other networks are ignored.
                        !good && validated == network -> validated = null
                    }
                }
            }
        }.getOrNull()
    }

    fun stop() {
        generation += 1
        handler.removeCallbacksAndMessages(null)
        val closing = subscription
        subscription = null
        validated = null
        runCatching { closing?.close() }
    }
}
