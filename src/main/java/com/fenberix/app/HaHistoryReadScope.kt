/*
 * An atomic flag that starts active and stays inactive once close is called.
 */
package com.fenberix.app

import java.util.concurrent.atomic.AtomicBoolean

class HaHistoryReadScope {
    private val alive = AtomicBoolean(true)

    val active: Boolean get() = alive.get()

    fun close() {
        alive.set(false)
    }
}
