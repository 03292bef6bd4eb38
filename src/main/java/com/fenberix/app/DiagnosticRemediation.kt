/*
 * Maps each diagnostic provider to its settings screen, and each kind of advice to a string
 * resource for remediation.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent

/**
 * Returns an explicit intent for the provider's settings activity.
 */
internal fun diagnosticSettingsIntent(context: Context, provider: DiagnosticProvider): Intent? {
    val target =
        when (provider) {
            DiagnosticProvider.Frigate -> FrigateServersActivity::class.java
            DiagnosticProvider.Shinobi -> ShinobiActivity::class.java
            DiagnosticProvider.Scrypted -> ScryptedActivity::class.java
            DiagnosticProvider.Onvif -> OnvifActivity::class.java
            DiagnosticProvider.Ip -> IpCameraActivity::class.java
            DiagnosticProvider.HomeAssistant -> HomeAssistantActivity::class.java
            // The Application provider has no settings screen, so null is returned and callers
            // must handle that case.
            DiagnosticProvider.Application -> return null
        }
    return Intent(context, target)
}

/**
 * None and Retry both fall through to the generic retry text, and SessionExpired reuses the
 * Frigate session detail string.
 */
internal fun diagnosticAdviceText(advice: DiagnosticAdvice): Int =
    when (advice) {
        DiagnosticAdvice.SessionExpired -> R.string.frigate_session_detail
        DiagnosticAdvice.Credentials -> R.string.diagnostics_advice_credentials
        DiagnosticAdvice.Certificate -> R.string.diagnostics_advice_certificate
        DiagnosticAdvice.Network -> R.string.diagnostics_advice_network
        DiagnosticAdvice.Decoder -> R.string.diagnostics_advice_decoder
        else -> R.string.diagnostics_advice_retry
    }
