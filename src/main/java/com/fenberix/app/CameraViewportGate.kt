/*
 * Runs the onVisible and onHidden callbacks as a view becomes visible on screen or stops being
 * visible. After start registers an attach listener, scroll, layout and pre-draw listeners on the
 * view tree each call sync, which recomputes visibility. Becoming visible fires onVisible once.
 * Losing visibility schedules a stop 450 ms later, and the stop is dropped if the view is visible
 * again by then. Detaching, disabling or closing skips the delay and suspends at once. Close is
 * final.
 */
package com.fenberix.app

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver

class CameraViewportGate(
    private val view: View,
    private val onVisible: () -> Unit,
    private val onHidden: () -> Unit,
    initiallyEnabled: Boolean = true,
    private val retainOffscreen: Boolean = false
) : AutoCloseable {
    private val handler = Handler(Looper.getMainLooper())
    private val bounds = Rect()
    private var enabled = initiallyEnabled
    private var active = false
    /**
     * Last seen isShown value, so the pre-draw listener only syncs when it changes.
     */
    private var shown = false
    private var stopPending = false
    private var closed = false
    private var observer: ViewTreeObserver? = null
    /**
     * Re-checks visibility when it fires, so a view scrolled out and back within 450 ms keeps
     * running.
     */
    private val stop = Runnable {
        stopPending = false
        if (!visible()) suspend()
    }
    private val scroll = ViewTreeObserver.OnScrollChangedListener { sync() }
    private val visibility = ViewTreeObserver.OnPreDrawListener {
        if (shown != view.isShown) sync()
        true
    }
    private val layout = ViewTreeObserver.OnGlobalLayoutListener { sync() }
    private val attachment = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(changed: View) {
            observe()
            sync()
        }

        // Detaching suspends immediately and cancels any pending delayed stop.
        override fun onViewDetachedFromWindow(changed: View) {
            unobserve()
            handler.removeCallbacks(stop)
            stopPending = false
            suspend()
        }
    }

    fun setEnabled(value: Boolean) {
        if (closed) return
        enabled = value
        if (!value) {
            handler.removeCallbacks(stop)
            stopPending = false
            suspend()
        } else sync()
    }

    /**
     * The attach listener is added even while detached, so observing begins on the first later
     * attach.
     */
    fun start() {
        if (closed) return
        view.addOnAttachStateChangeListener(attachment)
        if (view.isAttachedToWindow) {
            observe()
            sync()
        }
    }

    /**
     * Removing first keeps repeated attaches from registering the listeners twice.
     */
    private fun observe() {
        unobserve()
        view.viewTreeObserver.also {
            it.addOnScrollChangedListener(scroll)
            it.addOnGlobalLayoutListener(layout)
            it.addOnPreDrawListener(visibility)
            observer = it
        }
    }

    private fun unobserve() {
        observer?.let {
            // A view tree observer that is no longer alive must not be used, so its listeners are
            // only removed while it is alive.
            if (it.isAlive) {
                it.removeOnScrollChangedListener(scroll)
                it.removeOnGlobalLayoutListener(layout)
                it.removeOnPreDrawListener(visibility)
            }
        }
        observer = null
    }

    /**
     * With retainOffscreen, an active view stays visible while attached and shown even when
     * scrolled fully off screen. Otherwise part of it must lie in a non-empty global rectangle.
     */
    private fun visible() = enabled && !closed && view.isAttachedToWindow && view.isShown &&
        ((retainOffscreen && active) || (view.getGlobalVisibleRect(bounds) && !bounds.isEmpty))

    private fun sync() {
        if (closed) return
        shown = view.isShown
        if (visible()) {
            handler.removeCallbacks(stop)
            stopPending = false
            if (!active) {
                active = true
                onVisible()
            }
        } else if (active && !stopPending) {
            stopPending = true
            handler.postDelayed(stop, 450)
        }
    }

    private fun suspend() {
        if (active) {
            active = false
            onHidden()
        }
    }

    /**
     * All handler callbacks are removed before suspending, so a pending stop cannot run after
     * close.
     */
    override fun close() {
        if (closed) return
        closed = true
        handler.removeCallbacksAndMessages(null)
        view.removeOnAttachStateChangeListener(attachment)
        unobserve()
        suspend()
    }
}
