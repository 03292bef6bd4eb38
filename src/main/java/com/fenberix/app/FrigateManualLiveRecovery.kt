/*
 * Drives reconnects for manually started Frigate live playback. Playback failures classed as
 * network errors release the player and schedule a delayed reconnect. Route changes reported by
 * CameraNetworkRecovery trigger an immediate one, and a decoded frame cancels pending retries.
 * Retries and the resume post run on the main looper, and pause, detachment or close cancels them
 * and turns off route tracking.
 */
package com.fenberix.app

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.media3.common.PlaybackException

/**
 * Recovers manually started Frigate live playback after network failures and route changes.
 * The route listener is only enabled while playback is resumed on an attached view.
 */
internal class FrigateManualLiveRecovery(
    private val view: View,
    private val allowed: () -> Boolean,
    private val freezeAndRelease: () -> Unit,
    private val reconnect: () -> Unit,
    networkSource: CameraNetworkSource? = null,
) : AutoCloseable {
    private val handler = Handler(Looper.getMainLooper())
    private val state = LiveWakeRetryState()
    /**
     * Bumped on every cancel, so a resume runnable that is already posted does nothing if it fires
     * late.
     */
    private var resumeGeneration = 0
    private var pendingResume: Runnable? = null
    private var closed = false

    private val network = CameraNetworkRecovery(view, networkSource) {
        if (allowed() && state.routeChanged()) {
            freezeAndRelease()
            schedule(0L)
        }
    }
    /**
     * Reconnects only while a route exists and the retry state still grants an attempt; otherwise
     * nothing happens until a route change or the next failure.
     */
    private val retry = Runnable {
        if (!allowed()) {
            pause(); return@Runnable
        }
        if (network.hasRoute() && state.takeAttempt()) reconnect()
    }
    private val attachment = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit
        override fun onViewDetachedFromWindow(view: View) = pause()
    }

    init {
        view.addOnAttachStateChangeListener(attachment)
    }

    fun resumeAfterLifecycle() {
        cancelResumePost()
        if (closed || !view.isAttachedToWindow) return
        val generation = resumeGeneration
        val scheduled = Runnable {
            if (generation == resumeGeneration && !closed) {
                pendingResume = null
                resume()
            }
        }
        // Resume runs on a later main-thread pass; any earlier post was removed above, so at most
        // one is pending.
        view.post(scheduled).also { pendingResume = scheduled }
    }

    private fun cancelResumePost() {
        resumeGeneration += 1
        pendingResume?.let(view::removeCallbacks)
        pendingResume = null
    }

    fun resume() {
        if (closed || !allowed() || !view.isAttachedToWindow || state.enabled) return
        val scheduleRecovery = state.resume()
        if (!state.enabled) return
        network.setEnabled(true)
        if (scheduleRecovery && state.request()) schedule(0L)
    }

    fun failed(error: PlaybackException): Boolean {
        // Non-network failures stop all recovery and return false, leaving the error to the
        // caller.
        if (!frigateManualNetworkFailure(error)) {
            cancelResumePost()
            state.block()
            handler.removeCallbacksAndMessages(null)
            network.setEnabled(false)
            return false
        }
        if (!state.request()) return true
        freezeAndRelease()
        if (state.canRetry()) {
            // The delay grows with attempts: 0 gives 500 ms, 1 gives 1500 ms, and 2 or more give
            // 3000 ms.
            schedule(longArrayOf(500L, 1500L, 3000L)[state.attempts.coerceAtMost(2)])
        }
        return true
    }

    fun decoded() {
        if (!allowed()) {
            pause(); return
        }
        state.decoded()
        handler.removeCallbacks(retry)
    }

    private fun schedule(delayMs: Long) {
        handler.removeCallbacks(retry)
        handler.postDelayed(retry, delayMs)
    }

    fun pause() {
        cancelResumePost()
        val wasEnabled = state.enabled
        state.suspend()
        handler.removeCallbacksAndMessages(null)
        network.setEnabled(false)
        // The player is released only if recovery was enabled, so repeated pauses do not release
        // it twice.
        if (wasEnabled) freezeAndRelease()
    }

    override fun close() {
        if (closed) return
        pause()
        // pause runs before closed is set, and after that resume and resumeAfterLifecycle return
        // at once.
        closed = true
        state.close()
        network.close()
        view.removeOnAttachStateChangeListener(attachment)
    }
}

internal fun frigateManualNetworkFailure(error: PlaybackException): Boolean =
    frigateManualNetworkFailure(error.errorCode, error)

/**
 * Counts as a network failure only when the code is not a decoder compatibility error and the
 * cause is classed as NETWORK.
 */
internal fun frigateManualNetworkFailure(code: Int, error: Throwable): Boolean =
    !decoderCompatibilityError(code) &&
        connectionFailureKind(error) == ConnectionFailureKind.NETWORK
