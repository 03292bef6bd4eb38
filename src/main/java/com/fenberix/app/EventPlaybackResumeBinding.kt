/*
 * Keeps the saved resume position for one event target in step with a media3 Player. A player
 * listener and a five-second main-thread tick both call checkpoint, which writes position and
 * duration shifted by offsetMs into EventPlaybackResumeStore, or drops the entry once playback has
 * ended. The first time the player reports a positive duration while ready or ended,
 * validateResume throws away a resumed position that sits too close to the end and seeks back to
 * the event start. pause and resume stop and restart the tick, and close writes a last checkpoint
 * before detaching the listener.
 */
package com.fenberix.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline

internal class EventPlaybackResumeBinding(
    context: Context,
    private val player: Player,
    private val target: EventPlaybackTarget,
    mediaStartSec: Double,
    private val resumedPositionMs: Long = 0L
) {
    private val store = EventPlaybackResumeStore(context)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Turns player positions into event-relative ones: media starting at 130.5 s for an event
     * starting at 100 s gives 30500, so player position 0 is stored as 30500 ms; it is negative
     * when the media starts before the event.
     */
    private val offsetMs = ((mediaStartSec - target.startSec) * 1000).toLong()
    private var closed = false
    private var suspended = false
    private var validated = false
    /**
     * The tick reposts itself only while playing and not closed or suspended; once a check fails
     * it stays stopped until schedule posts it again.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (closed || suspended || !player.isPlaying) return
            checkpoint()
            handler.postDelayed(this, 5_000)
        }
    }
    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                validateResume()
            }
            // On ENDED, checkpoint removes the stored entry instead of recording a final position.
            if (playbackState == Player.STATE_ENDED) checkpoint()
            schedule()
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // A timeline change can bring a new duration, but validation waits for a ready or
            // ended player so that the duration can be trusted.
            if (
                player.playbackState != Player.STATE_READY
                && player.playbackState != Player.STATE_ENDED
            ) return
            validateResume()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (!isPlaying) checkpoint()
            schedule()
        }

        override fun onPlayerError(error: PlaybackException) {
            // checkpoint also refuses to run while playerError is set, so an error state never
            // overwrites the saved position.
            handler.removeCallbacks(tick)
        }
    }

    var onResumeRejected: () -> Unit = {}

    init {
        player.addListener(listener)
        schedule()
    }

    private fun schedule() {
        // Removing first keeps repeated schedule calls from stacking several pending ticks.
        handler.removeCallbacks(tick)
        if (!closed && !suspended && player.isPlaying) handler.postDelayed(tick, 5_000)
    }

    private fun validateResume() {
        if (
            validated
            || player.duration <= 0
        ) return
        // Set before the check, so validation runs at most once per binding whether or not it
        // rejects.
        validated = true
        // Example: duration 60000 with offset 30500 gives 90500; a resumed 90000 is at or past
        // 89500, so it is rejected.
        val absoluteDuration = player.duration + offsetMs
        // Drop the saved position for very short events or when it sits at the very end.
        if (
            resumedPositionMs > 0
            && (
                absoluteDuration <= 2_000L
                || resumedPositionMs >= absoluteDuration - 1_000L
            )
        ) {
            store.remove(target)
            // -offsetMs is where the event starts in the media; it is clamped to 0 when the media
            // starts after the event, e.g. an offset of 30500 seeks to 0.
            player.seekTo((-offsetMs).coerceAtLeast(0))
            onResumeRejected()
        }
    }

    fun checkpoint() {
        // Only READY with a known duration is recorded; buffering and idle states write nothing.
        if (closed || player.playerError != null) return
        if (player.playbackState == Player.STATE_ENDED) {
            store.remove(target)
        } else if (player.playbackState == Player.STATE_READY && player.duration > 0) {
            store.record(
                target,
                positionMs = player.currentPosition + offsetMs,
                durationMs = player.duration + offsetMs,
                finished = false
            )
        }
    }

    fun restart() {
        if (closed || player.playerError != null) return
        store.remove(target)
        // Marks validation done so a later READY cannot reject the restart.
        validated = true
        player.seekTo((-offsetMs).coerceAtLeast(0))
        player.play()
    }

    fun pause() {
        checkpoint()
        suspended = true
        handler.removeCallbacks(tick)
    }

    fun resume() {
        suspended = false
        schedule()
    }

    fun close() {
        if (closed) return
        // Must come before closed = true, because checkpoint returns early once closed.
        checkpoint()
        closed = true
        handler.removeCallbacks(tick)
        player.removeListener(listener)
    }
}
