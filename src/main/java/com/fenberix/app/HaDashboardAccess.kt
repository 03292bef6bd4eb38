/*
 * Grants dashboard access when the private preview flag or Pro status is set; otherwise require
 * falls back to PremiumRuntime.requirePro.
 */
package com.fenberix.app

import android.content.Context

internal object HaDashboardAccess {
    fun allowed(privatePreview: Boolean = false, pro: Boolean = PremiumRuntime.pro()): Boolean =
        privatePreview || pro

    fun require(context: Context): Boolean = allowed() || PremiumRuntime.requirePro(context)
}
