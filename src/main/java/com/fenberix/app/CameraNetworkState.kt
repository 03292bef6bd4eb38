/*
 * Reports whether an update brings a non-null network different from the last one stored.
 */
package com.fenberix.app

class CameraNetworkState<T>(initial: T) {
    private var current = initial

    fun remember(network: T) {
        current = network
    }

    fun update(network: T): Boolean {
        // With A, then null, then A: null returns false but is stored, so the second A counts as
        // changed.
        val unchanged = current == network || network == null
        current = network
        return !unchanged
    }
}
