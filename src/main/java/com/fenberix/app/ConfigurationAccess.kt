/*
 * Holds one process-wide plain object that callers can share as a lock.
 */
package com.fenberix.app

object ConfigurationAccess {
    val monitor = Any()
}
