package com.fenberix.app

/** A pause leaves one resume pending, taken only once every condition holds. */
internal class ProviderWakeResumeState {
    private var pending = false

    fun pause() {
        pending = true
    }

    fun take(started: Boolean, interactive: Boolean, authenticated: Boolean): Boolean =
        pending && started && interactive && authenticated.also {
            if (it) pending = false
        }

    val isPending: Boolean
        get() = pending
}
