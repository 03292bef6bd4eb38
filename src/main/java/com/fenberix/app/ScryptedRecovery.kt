/*
 * Picks the Scrypted-specific error string for a failure and hands other failure kinds to
 * connectionFailureMessage, with scrypted_failed as its fallback.
 */
package com.fenberix.app

fun scryptedFailureMessage(error: Throwable): Int = when (connectionFailureKind(error)) {
    ConnectionFailureKind.TLS -> R.string.scrypted_certificate_failed
    ConnectionFailureKind.AUTHENTICATION,
    ConnectionFailureKind.SESSION_EXPIRED -> R.string.scrypted_access_invalid
    ConnectionFailureKind.PERMISSION -> R.string.scrypted_access_forbidden
    else -> connectionFailureMessage(error, R.string.scrypted_failed)
}
