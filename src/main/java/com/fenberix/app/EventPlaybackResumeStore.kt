/*
 * Stores resume positions for event targets as one encoded PlaybackResumePositions string under
 * "positions-v1", in a separate preferences file in demo mode. Each read decodes the whole string;
 * update reads, applies a change and writes back only when the result differs.
 */
package com.fenberix.app

import android.content.Context
import android.content.SharedPreferences

internal class EventPlaybackResumeStore(context: Context) {
    private val prefs = context.getSharedPreferences(
        if (context is DemoContext || DemoMode.active) {
            "fenberix-playback-resume-demo"
        } else {
            "fenberix-playback-resume"
        },
        Context.MODE_PRIVATE
    )

    /**
     * A missing or undecodable string yields an empty set, so corrupt data is replaced on the next
     * write.
     */
    private fun read() = try {
        prefs.getString("positions-v1", null)
            ?.let(PlaybackResumePositions::decode)
            ?: PlaybackResumePositions()
    } catch (_: Exception) {
        PlaybackResumePositions()
    }

    fun position(target: EventPlaybackTarget): Long = synchronized(MONITOR) {
        read().position(target.key)
    }

    fun remove(target: EventPlaybackTarget) = update { it.remove(target.key) }

    fun record(
        target: EventPlaybackTarget,
        positionMs: Long,
        durationMs: Long,
        finished: Boolean
    ) = update {
        it.record(
            target.key,
            positionMs,
            durationMs,
            finished,
            System.currentTimeMillis().coerceAtLeast(0)
        )
    }

    /**
     * MONITOR lives in the companion, so read-modify-write cycles from different store instances
     * in this process do not interleave.
     */
    private fun update(change: (PlaybackResumePositions) -> PlaybackResumePositions) = synchronized(MONITOR) {
        val current = read()
        val next = change(current)
        if (next != current) {
            prefs.edit().putString("positions-v1", next.encode()).apply()
        }
    }

    companion object {
        private val MONITOR = Any()
    }
}
