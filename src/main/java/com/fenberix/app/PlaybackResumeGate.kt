/*
 * Remembers a player only while it is playing; consume then reports once, by identity, whether
 * that same instance was remembered, and clears it.
 */
package com.fenberix.app

class PlaybackResumeGate<T> {
    private var pending: T? = null

    fun remember(player: T, playing: Boolean) {
        pending = player.takeIf { playing }
    }

    fun consume(player: T?): Boolean {
        val current = player != null && player === pending
        pending = null
        return current
    }
}
