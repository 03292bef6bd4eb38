package com.fenberix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * WorkManager as the manifest's startup provider (WorkManagerInitializer) sets it up, for this
 * test's application: Robolectric makes a new application each test, while WorkManager and the
 * startup provider keep their first.
 */
internal fun startWorkManager(context: Context) {
    listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }
    WorkManager.initialize(context, Configuration.Builder().build())
}

/** The device reports its network to the callbacks that work needing a network waits on. */
internal fun reportOnline(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
        NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
        NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED, NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
        NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED).forEach { shadowOf(capabilities).addCapability(it) }
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** The app's own billing controller (unpaid), put back by bindBilling(null) for the tests that follow. */
private var appBilling: Any? = null

/** Billing as test code binds it in place of the controller; null puts the app's controller back. */
internal fun bindBilling(pro: Boolean?) {
    val field = PremiumRuntime::class.java.getDeclaredField("delegate").apply { isAccessible = true }
    if (appBilling == null) appBilling = field.get(null)
    val delegate = pro?.let { paid ->
        object : PremiumRuntimeDelegate {
            override fun supportIdentifier(): String? = null
            override fun adsFreeConfirmed() = false
            override fun hasPro() = paid
            override fun homeBanner(): ProHomeBanner = ProHomeBanner.Free
            override fun refresh() = Unit
        }
    }
    field.set(null, delegate ?: appBilling)
}
