package com.fenberix.app

/**
 * A null from current means no route; the observe handle is closed on unsubscribe.
 */
interface CameraNetworkSource {
    fun current(): Any?

    fun observe(changed: (Any?) -> Unit): AutoCloseable
}
