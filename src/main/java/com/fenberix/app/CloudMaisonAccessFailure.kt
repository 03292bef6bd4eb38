/*
 * Reasons a Maison read can fail, carried by CloudMaisonAccessException.
 */
package com.fenberix.app

enum class CloudMaisonAccessFailure {
    CLOSED, INVALID_URL, ACCESS_CHANGED, EXPIRED, UNAUTHORIZED,
    INVALID_RESPONSE, NETWORK, RECONNECT_REQUIRED,
}
