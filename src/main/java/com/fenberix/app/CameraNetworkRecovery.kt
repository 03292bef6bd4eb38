/*
 * Calls recover 500 ms after the source reports a new network, but only while enabled, attached
 * and visible on screen. setEnabled and the view's attach and detach events subscribe or
 * unsubscribe, and each of these steps bumps generation, so callbacks from an older subscription
 * are dropped. CameraNetworkState decides what counts as a change, so nulls and repeats schedule
 * nothing. After close, setEnabled does nothing.
 */
package com.fenberix.app

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View

class CameraNetworkRecovery(
    private val view: View,
    source: CameraNetworkSource? = null,
    private val recover: () -> Unit,
) : AutoCloseable {
    private val source =
        source ?: if (DemoMode.active) {
            object : CameraNetworkSource {
                override fun current(): Any? = "demo-loopback"

                override fun observe(changed: (Any?) -> Unit) = AutoCloseable { }
            }
        } else {
            AndroidCameraNetworkSource(view.context)
        }
    private val handler = Handler(Looper.getMainLooper())
    private val state = CameraNetworkState<Any?>(null)
    private val bounds = Rect()
    private var subscription: AutoCloseable? = null
    private var generation = 0
    private var enabled = false
    private var closed = false

    private val attachment =
        object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                unsubscribe()
            }
        }

    private val recovery =
        Runnable {
            // Recovery is skipped unless the view still has a non-empty visible rectangle on
            // screen.
            if (closed || !enabled || subscription == null || !view.isAttachedToWindow || !view.isShown || !view.getGlobalVisibleRect(bounds) || bounds.isEmpty) return@Runnable
            // A current() that throws counts as no route.
            if (runCatching { this.source.current() }.getOrNull() != null) recover()
        }

    init {
        view.addOnAttachStateChangeListener(attachment)
    }

    /**
     * Unlike recovery, a throwing source here counts as having a route.
     */
    fun hasRoute() = runCatching { source.current() != null }.getOrDefault(true)

    fun setEnabled(value: Boolean) {
        if (closed) return
        enabled = value
        if (value) subscribe() else unsubscribe()
    }

    private fun subscribe() {
        if (closed || !enabled || !view.isAttachedToWindow || subscription != null) return
        // Seeds the state so that a first callback repeating the current network is not a change.
        state.remember(runCatching { source.current() }.getOrNull())
        val current = ++generation
        subscription =
            runCatching {
                source.observe { value ->
                    handler.post {
                        // A callback queued by an older subscription fails the generation check.
                        if (current != generation || !enabled || closed) return@post
                        val refreshed = state.update(value)
                        // Losing the network cancels a pending recovery, and each new network
                        // restarts the 500 ms wait, so a burst of changes recovers once.
                        if (value == null || refreshed) handler.removeCallbacks(recovery)
                        if (refreshed) handler.postDelayed(recovery, 500)
                    }
                }
            }.getOrNull()
    }

    private fun unsubscribe() {
        generation += 1
        // Clears every pending post, including recovery and queued callbacks.
        handler.removeCallbacksAndMessages(null)
        runCatching { subscription?.close() }
        subscription = null
    }

    override fun close() {
        if (closed) return
        closed = true
        enabled = false
        unsubscribe()
        view.removeOnAttachStateChangeListener(attachment)
    }
}
