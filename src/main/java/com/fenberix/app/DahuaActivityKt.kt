/*
 * Builds the Intent that opens DahuaActivity, optionally prefilled from a discovered Dahua device,
 * an ONVIF camera or both.
 */
@file:JvmName("DahuaActivityKt")

package com.fenberix.app

import android.content.Context
import android.content.Intent

fun dahuaSetupIntent(
    context: Context,
    device: DahuaDiscoveredDevice? = null,
    onvif: OnvifDiscoveredCamera? = null
): Intent = Intent(context, DahuaActivity::class.java).apply {
    device?.let {
        putExtra("host", it.host)
        putExtra("model", it.model)
        putExtra("deviceClass", it.deviceClass)
        // Port and channel count are added only when known, so the activity must treat a missing
        // extra as unknown.
        it.httpPort?.let { port -> putExtra("httpPort", port) }
        it.channels?.let { count -> putExtra("channels", count) }
    }
    onvif?.let {
        putExtra("onvifEndpoint", it.endpoint)
        putExtra("onvifName", it.name)
    }
}
