/*
 * Runs as a task that reposts itself on the frame and is started and cancelled by the attach
 * listener; each pass reads the current focus and player from the activity.
 */
package com.fenberix.app

import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerControlView

// Polls every 3.5s and hides the playback controls and actions while playing,
// unless focus is inside one of them.
class TvPlaybackChromeHider(
    private val frame: ViewGroup,
    private val activity: MainActivity,
    private val controls: PlayerControlView,
    private val actions: View?,
) : Runnable {
    override fun run() {
        // Returning without reposting ends the loop once the frame has been detached.
        if (!frame.isAttachedToWindow) return
        val focus = activity.currentFocus
        val player: ExoPlayer? = activity.currentPlayer
        // The actions view is searched only when it is a ViewGroup.
        val focusInside = contains(focus, controls) ||
            (actions is ViewGroup && contains(focus, actions))
        // A null or paused player leaves the controls and actions as they are.
        if (player?.isPlaying == true && !focusInside) {
            controls.visibility = View.INVISIBLE
            actions?.visibility = View.GONE
        }
        frame.postDelayed(this, 3500L)
    }

    private companion object {
        /**
         * Does a depth-first search by identity and returns true if view is the group itself or
         * any of its descendants.
         */
        fun contains(view: View?, group: android.view.ViewGroup): Boolean {
            if (view == null) return false
            if (view === group) return true
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                if (child === view || (child is android.view.ViewGroup && contains(view, child))) {
                    return true
                }
            }
            return false
        }
    }
}
