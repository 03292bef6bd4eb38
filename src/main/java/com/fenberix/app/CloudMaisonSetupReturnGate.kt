package com.fenberix.app

/**
 * Decides when the setup screen continues an OAuth session on its own: only once per browser
 * launch, after the screen was left for the browser (departed) and the provider's return link came
 * back (hint). Without both, the user continues by hand.
 */
internal class CloudMaisonSetupReturnGate {
    private var departed = false
    private var hinted = false
    private var consumed = false

    /** Starts a new launch. */
    fun reset() {
        departed = false
        hinted = false
        consumed = false
    }

    /** The screen was left for the browser. */
    fun departed() {
        if (!consumed) departed = true
    }

    /** The provider's return link arrived. */
    fun hint() {
        if (!consumed) hinted = true
    }

    /** True once when both the departure and the return were seen; the return is used up. */
    fun take(): Boolean {
        if (consumed || !departed || !hinted) return false
        hinted = false
        return true
    }

    /** The session is being continued; later returns of this launch are ignored. */
    fun consume() {
        consumed = true
        departed = false
        hinted = false
    }
}
