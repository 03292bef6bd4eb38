/*
 * Picks the message resource for a Reolink connection error. Four failure kinds get
 * Reolink-specific text, and every other kind goes through the shared lookup with a Reolink
 * default.
 */
package com.fenberix.app

internal fun reolinkFailureMessage(error: Throwable): Int = when (connectionFailureKind(error)) {
  ConnectionFailureKind.SESSION_EXPIRED -> R.string.reolink_session_expired
  ConnectionFailureKind.PERMISSION -> R.string.reolink_forbidden
  ConnectionFailureKind.AUTHENTICATION -> R.string.reolink_auth_error
  ConnectionFailureKind.TLS -> R.string.reolink_certificate_failed
  else -> connectionFailureMessage(error, R.string.reolink_error)
}
