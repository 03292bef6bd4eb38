/*
 * Timing hooks a light session uses: clock, delayed task, cancellation.
 */
package com.fenberix.app

internal interface HaLightScheduler {
    fun now(): Long
    fun post(delay: Long, task: () -> Unit)
    fun cancel()
}
