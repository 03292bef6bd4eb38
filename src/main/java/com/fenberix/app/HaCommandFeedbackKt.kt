/*
 * A failure label wins over pending, so the error shows even while a command waits.
 */
@file:JvmName("HaCommandFeedbackKt")

package com.fenberix.app

private val HaFailureMessages = setOf(
    R.string.ha_improve_failed,
    R.string.ha_improve_unconfirmed,
)

internal fun haFeedbackVisual(label: Int?, pending: Boolean) = when {
    label in HaFailureMessages -> HaFeedbackVisual.Error
    pending -> HaFeedbackVisual.Pending
    else -> HaFeedbackVisual.Idle
}
