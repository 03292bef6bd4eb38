/*
 * Blocks until a CompletableFuture completes, waiting in 50 ms slices so that cancellation, thread
 * interruption, the activity check and the overall deadline are all re-checked between waits.
 */
package com.fenberix.app

import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

fun <T> bridgeAwait(
    future: CompletableFuture<T>,
    timeoutMs: Long,
    cancelled: () -> Boolean,
    checkActive: () -> Unit = {},
): T {
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
    while (!cancelled() && !Thread.currentThread().isInterrupted) {
        checkActive()
        if (System.nanoTime() > deadline) throw IOException("Bridge response timeout")
        try {
            return future.get(50, TimeUnit.MILLISECONDS)
        } catch (timeout: TimeoutException) {
            // Not completed yet; poll again.
        } catch (error: ExecutionException) {
            // Failures that are not IOException are wrapped, so callers only have to handle
            // IOException.
            throw error.cause as? IOException ?: IOException("Invalid Bridge response", error.cause)
        } catch (interrupted: InterruptedException) {
            // Restores the interrupt flag that get cleared before reporting cancellation.
            Thread.currentThread().interrupt()
            throw BridgeCancelled()
        }
    }
    throw BridgeCancelled()
}
