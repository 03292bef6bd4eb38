/*
 * Maps diagnostic states to string resources and colors, and writes a check result into a status
 * TextView. bind walks up from the view to the nearest ConnectionEntryView ancestor and passes it
 * the state, then builds styled text in which only the status wording takes the state color, while
 * any camera count in front of it keeps the muted base color.
 */
package com.fenberix.app

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible

/** One set of status labels and colors for every connection health control. */
object ConnectionHealthUi {
    fun label(state: DiagnosticState) = when (state) {
        DiagnosticState.Ok -> R.string.connections_verified
        DiagnosticState.NetworkOnly -> R.string.diagnostics_network_only
        DiagnosticState.Authentication -> R.string.diagnostics_auth
        DiagnosticState.SessionExpired -> R.string.frigate_session_expired
        DiagnosticState.Tls -> R.string.diagnostics_tls
        DiagnosticState.Timeout -> R.string.diagnostics_timeout
        DiagnosticState.Unreachable -> R.string.diagnostics_unreachable
        DiagnosticState.Error -> R.string.diagnostics_error
        DiagnosticState.Permission -> R.string.health_permission
        DiagnosticState.Cancelled -> R.string.connection_cancelled
    }

    fun color(state: DiagnosticState) = when (state) {
        // Ok has its own color, Cancelled and NetworkOnly use the muted palette color, and every
        // other state shares one color.
        DiagnosticState.Ok -> 0xFF4FBA83.toInt()
        DiagnosticState.Cancelled -> Palette.muted
        DiagnosticState.NetworkOnly -> Palette.muted
        else -> 0xFFED5361.toInt()
    }

    /**
     * Updates the health text and the optional camera count, and announces
     * changes to assistive technology.
     */
    fun bind(view: TextView, check: DiagnosticCheck, countView: TextView? = null) {
        (generateSequence(view.parent) { it.parent }.filterIsInstance<ConnectionEntryView>().firstOrNull())
            ?.showHealth(check.state)
        val health = SpannableStringBuilder()
        // With a separate count view, the count goes there and that view hides when the count is
        // null; without one, the count is put in front of the health text, followed by a middle
        // dot.
        countView?.text = check.cameraCount?.let { view.context.getString(R.string.ha_camera_count, it) }.orEmpty()
        countView?.isVisible = check.cameraCount != null
        if (countView == null) check.cameraCount?.let {
            health.append(view.context.getString(R.string.ha_camera_count, it)).append(" · ")
        }
        // The color span starts after any count prefix, so only the status wording is colored.
        val start = health.length
        health.append(view.context.getString(when {
            // Unreachable wording depends on the provider: NVR wording for Frigate, Shinobi and
            // Scrypted, server wording for HomeAssistant, camera wording for Onvif and Ip, and the
            // generic label for Application.
            check.state == DiagnosticState.Unreachable -> when (check.provider) {
                DiagnosticProvider.Frigate, DiagnosticProvider.Shinobi, DiagnosticProvider.Scrypted ->
                    R.string.health_nvr_unreachable
                DiagnosticProvider.HomeAssistant -> R.string.health_server_unreachable
                DiagnosticProvider.Onvif, DiagnosticProvider.Ip -> R.string.health_camera_unreachable
                DiagnosticProvider.Application -> label(check.state)
            }
            else -> label(check.state)
        }))
        health.setSpan(ForegroundColorSpan(color(check.state)), start, health.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = health
        view.setTextColor(Palette.muted)
        // A polite live region makes accessibility services announce text changes without
        // interrupting speech already in progress.
        view.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
}
