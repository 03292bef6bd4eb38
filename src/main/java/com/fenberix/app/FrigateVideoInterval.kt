/*
 * Holds a span in epoch seconds: at most one hour long, ending no later than five seconds after
 * now.
 */
package com.fenberix.app

internal data class FrigateVideoInterval(val start: Long, val end: Long) {
    init {
        require(start > 0 && end > start && end - start <= 3600)
        require(end <= System.currentTimeMillis() / 1000 + 5)
    }
}
