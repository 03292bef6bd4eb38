/*
 * A () -> Unit callback whose plain invocation reports a generic IOException.
 */
package com.fenberix.app

import java.io.IOException

internal fun interface FrigateMseFailureCallback : () -> Unit {
    fun failed(error: Throwable)

    override fun invoke() {
        failed(IOException("Live video transport unavailable"))
    }
}
