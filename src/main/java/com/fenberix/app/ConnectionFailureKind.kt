/*
 * Lists the kinds of failure a connection attempt can report.
 */
package com.fenberix.app

enum class ConnectionFailureKind {
    AUTHENTICATION, SESSION_EXPIRED, PERMISSION, TLS, NETWORK,
    UNSUPPORTED, PROFILE, REQUEST_REJECTED, CANCELLED, UNKNOWN
}
