/*
 * Shows a small muted status line for the route check that ServerRouteStatus.shared holds for one
 * base and provider pair, and keeps it current while the view is on screen. render looks up the
 * entry, compares its recorded network with the string form of the device's active network, and
 * picks one of four messages. The refresh runnable calls render and reposts itself every two
 * seconds: it starts when the view is attached and is removed when it is detached.
 */
package com.fenberix.app

import android.content.Context
import android.net.ConnectivityManager
import androidx.appcompat.widget.AppCompatTextView

internal class ServerRouteStatusView(
    context: Context,
    private val base: String,
    private val provider: String,
    private val route: LocalServerRoute?,
) : AppCompatTextView(context) {
    // Re-renders the status every two seconds while attached.
    private val refresh = object : Runnable {
        override fun run() {
            render()
            postDelayed(this, 2_000L)
        }
    }

    init {
        textSize = 12f
        setTextColor(Palette.muted)
        setPadding(0, (6 * resources.displayMetrics.density).toInt(), 0, 0)
        tag = "server-route-status"
        render()
    }

    private fun render() {
        val entry = ServerRouteStatus.shared[base, provider]
        val active = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetwork
            ?.toString()
        // The branches are checked in order, so a missing entry comes first, then a network
        // mismatch (also when no network is active), then a failure; only a successful check on
        // the same network shows its address.
        text = when {
            entry == null -> context.getString(R.string.route_unverified)
            entry.network != active -> context.getString(R.string.route_network_changed)
            !entry.success -> context.getString(R.string.route_failed)
            else -> "${context.getString(
                R.string.route_last_success,
                context.getString(
                    when {
                        entry.local -> R.string.route_local
                        route == null -> R.string.route_primary
                        else -> R.string.route_external
                    },
                ),
            )}\n${entry.address}"
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refresh.run()
    }

    override fun onDetachedFromWindow() {
        // Pending refresh callbacks are removed before the view leaves the window, so render
        // cannot run while detached.
        removeCallbacks(refresh)
        super.onDetachedFromWindow()
    }
}
