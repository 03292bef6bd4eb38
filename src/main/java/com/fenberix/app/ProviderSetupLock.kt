/*
 * Forwards calls to an optional biometric lock; without one they do nothing and the host decides
 * locked.
 */
package com.fenberix.app

class ProviderSetupLock(
    private val lock: BiometricAppLock?,
    private val hostLocked: () -> Boolean = { false }
) {
    val locked: Boolean
        get() = lock?.locked ?: hostLocked()

    fun protectContent() {
        lock?.protectContent()
    }

    fun onForeground() {
        lock?.onForeground()
    }

    fun onBackground() {
        lock?.onBackground()
    }
}
