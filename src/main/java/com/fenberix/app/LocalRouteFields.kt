/*
 * Adds a local server address field and a network CIDR field to the given layout, both prefilled
 * from any saved route. A button fills the network field from the active connection: it takes the
 * first site-local IPv4 address, masks it to its base address and writes it with its prefix
 * length, or puts an error on the field. value() builds a route from the trimmed text of both
 * fields and returns validate()'s result, or null when both fields are blank.
 */
package com.fenberix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.EditText
import android.widget.LinearLayout
import java.net.Inet4Address

class LocalRouteFields(
    context: Context,
    body: LinearLayout,
    saved: LocalServerRoute?,
) {
    private val ui = ConnectionFormUi(context)
    private val address = ui.field(
        body,
        context.getString(R.string.local_address),
        "http://192.168.0.144:5000",
        saved?.localUrl.orEmpty(),
        key = "local-route-url",
    )
    private val network = ui.field(
        body,
        context.getString(R.string.local_network),
        "192.168.0.0/24",
        saved?.networkCidr.orEmpty(),
        key = "local-route-network",
    )

    init {
        body.addView(ui.action(
            context.getString(R.string.local_use_network),
            primary = true,
        ) {
            val connectivity = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = connectivity.activeNetwork
            val capabilities = active?.let(connectivity::getNetworkCapabilities)
            // First private IPv4 address of the active network with a usable prefix length
            val address = active?.let(connectivity::getLinkProperties)
                ?.linkAddresses
                ?.firstNotNullOfOrNull { link ->
                    link.takeIf {
                        // The 8..30 prefix range keeps the mask shift below between 2 and 24 bits.
                        it.address is Inet4Address &&
                            it.prefixLength in 8..30 &&
                            it.address.isSiteLocalAddress
                    }
                }
            // && binds tighter than ||, so this also fails when a VPN is present or when neither
            // Wi-Fi nor Ethernet is present.
            if (
                address == null ||
                capabilities == null ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            ) {
                network.error = context.getString(R.string.local_route_invalid)
            } else {
                // The !! assumes ipv4 accepts the host text of the Inet4Address chosen above.
                val ip = LocalServerRoute.ipv4(address.address.hostAddress.orEmpty())!!
                // Network base address in CIDR notation, e.g. a.b.c.0/24
                val mask = -1L shl (32 - address.prefixLength)
                val base = ip and (0xffff_ffffL and mask)
                // Shifts 24, 16, 8 and 0 bits give the four octets, from high to low.
                network.setText(
                    (3 downTo 0).joinToString(".") { shift ->
                        ((base ushr (shift * 8)) and 255).toString()
                    } + "/" + address.prefixLength,
                )
            }
        })
        body.addView(ui.text(context.getString(R.string.local_route_detail), 12))
    }

    fun value(): LocalServerRoute? =
        if (address.text.isNullOrBlank() && network.text.isNullOrBlank()) null
        else LocalServerRoute(
            address.text.toString().trim(),
            network.text.toString().trim(),
        ).validate()
}
