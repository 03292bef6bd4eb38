/*
 * Builds a ProBillingStartPolicy backed by a private shared-preferences file whose "resume" key
 * holds the flag.
 */
package com.fenberix.app

import android.content.Context

// Without a stored marker, falls back to whether RevenueCat identity keys are present.
fun proBillingStartPolicy(context: Context): ProBillingStartPolicy {
    val own = context.getSharedPreferences("fenberix-commerce-startup", Context.MODE_PRIVATE)
    val stored = if (own.contains("resume")) own.getBoolean("resume", false) else null
    // Legacy files are scanned only when no marker is stored. Either key name in either file
    // counts.
    val legacy = stored == null && listOf(
        "com_revenuecat_purchases_preferences",
        "${context.packageName}_preferences",
    ).any { name ->
        val store = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        "com.revenuecat.purchases.REVENUECAT_API_KEY.new" in store ||
            "com.revenuecat.purchases.REVENUECAT_API_KEY" in store
    }
    // commit writes synchronously and returns its success, so the policy updates its flag only
    // after a completed write.
    return ProBillingStartPolicy(stored, legacy) { value ->
        own.edit().putBoolean("resume", value).commit()
    }
}
