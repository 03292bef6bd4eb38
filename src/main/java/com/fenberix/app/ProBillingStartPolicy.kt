/*
 * Tracks whether billing should resume at app startup. The in-memory flag changes only after the
 * persist callback reports success.
 */
package com.fenberix.app

class ProBillingStartPolicy(
    storedResume: Boolean?,
    legacyIdentityPresent: Boolean,
    private val persist: (Boolean) -> Boolean,
) {
    var resumeAtStartup = storedResume ?: legacyIdentityPresent
        private set

    fun beginTransaction(): Boolean = remember(true)

    /**
     * When the flag is already true, nothing is written. Otherwise this tries to persist false and
     * returns whether that write succeeded.
     */
    fun beginOffersSession(): Boolean = resumeAtStartup || remember(false)

    // An active purchase sets the marker; a current, settled state without one clears it.
    fun verifiedState(active: Boolean, pending: Boolean, current: Boolean) {
        if (active) remember(true) else if (current && !pending) remember(false)
    }

    private fun remember(value: Boolean): Boolean {
        if (!persist(value)) return false
        resumeAtStartup = value
        return true
    }
}
