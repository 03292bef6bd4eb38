/*
 * Calls advance at most once per ended run of a bound Media3 player, posting it to the main looper
 * and rechecking conditions when it runs. bind first detaches any earlier player, then registers a
 * listener whose callbacks act only while that binding is current. Currency is checked by player
 * identity and by a generation counter that detach bumps. Leaving STATE_ENDED rearms the binding.
 * Pausing, a player error, disabling or detach cancels a posted advance that has not yet run.
 */
package com.fenberix.app

import android.os.Handler
import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/** Advances once the bound player has ended without a player error. */
internal class GroupPlaybackContinuation {
    private val handler = Handler(Looper.getMainLooper())
    private var player: Player? = null
    private var listener: Player.Listener? = null
    private var generation = 0L
    private var pending: Runnable? = null
    var enabled: Boolean = false
        set(value) { field = value; if (!value) cancelPending() }

    fun bind(next: Player, canAdvance: () -> Boolean, advance: () -> Unit) {
        detach()
        player = next
        val binding = generation
        var issued = false
        fun ownsBinding() = player === next && generation == binding
        fun eligible() = ownsBinding() && enabled && next.playWhenReady &&
            next.playbackState == Player.STATE_ENDED && next.playerError == null && canAdvance()
        val observer = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (!ownsBinding()) return
                if (state != Player.STATE_ENDED) { issued = false; cancelPending(); return }
                // Stops a second post when ENDED is reported again before the posted runnable has
                // run.
                if (issued || pending != null || !eligible()) return
                val deferred = Runnable {
                    pending = null
                    // Rechecked on the main thread, since playWhenReady, the error, enabled or
                    // canAdvance may have changed since posting.
                    if (issued || !eligible()) return@Runnable
                    issued = true
                    advance()
                }
                pending = deferred
                handler.post(deferred)
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (ownsBinding() && !playWhenReady) cancelPending()
            }

            override fun onPlayerError(error: PlaybackException) {
                if (ownsBinding()) cancelPending()
            }
        }
        listener = observer
        next.addListener(observer)
    }

    fun cancelPending() {
        pending?.let(handler::removeCallbacks)
        pending = null
    }

    fun detach() {
        generation++
        cancelPending()
        val owned = player
        val registered = listener
        if (owned != null && registered != null) owned.removeListener(registered)
        listener = null
        player = null
    }

    /**
     * reset also disables, so a later bind stays inert until enabled is set again.
     */
    fun reset() { detach(); enabled = false }
}
