/*
 * Wraps an atomic started flag that several threads can read and set without extra locking.
 */
package com.fenberix.app

import java.util.concurrent.atomic.AtomicBoolean

internal class CloudMaisonHttpAttempt {
    val started = AtomicBoolean()
}
