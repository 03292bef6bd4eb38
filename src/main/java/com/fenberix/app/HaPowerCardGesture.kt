/*
 * Turns raw touches on a view into click and long-click: a press posts a delayed long-press
 * runnable, moving beyond the touch slop or off the view cancels it, and release clicks only if no
 * long-click fired. All state lives in locals shared by the runnable, cancel() and the touch
 * listener.
 */
package com.fenberix.app

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/** Clicks on release inside the touch slop; long-clicks once the long-press timeout passes. */
internal fun attachHaPowerCardGesture(view: View) {
    val slop = ViewConfiguration.get(view.context).scaledTouchSlop
    var tracking = false
    var longFired = false
    var startX = 0f
    var startY = 0f
    // Runs after the long-press timeout and rechecks tracking, since a cancel may have come first;
    // it sets longFired so the later ACTION_UP does not also click.
    val hold = Runnable {
        if (tracking && view.isAttachedToWindow && view.isEnabled) {
            longFired = true
            view.isPressed = false
            view.performLongClick()
        }
    }

    fun cancel() {
        tracking = false
        view.isPressed = false
        view.removeCallbacks(hold)
    }

    view.setOnTouchListener { _, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Clears any leftover press and pending hold before a new gesture starts.
                cancel()
                longFired = false
                startX = event.x
                startY = event.y
                tracking = view.isEnabled
                view.isPressed = tracking
                if (tracking) view.postDelayed(hold, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_MOVE -> {
                val outside = abs(event.x - startX) > slop ||
                    abs(event.y - startY) > slop ||
                    event.x < 0f || event.y < 0f ||
                    event.x >= view.width || event.y >= view.height
                if (outside) cancel()
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> cancel()
            MotionEvent.ACTION_UP -> {
                // Read before cancel(), which resets tracking.
                val shouldClick = tracking && !longFired && view.isEnabled
                cancel()
                if (shouldClick) view.performClick()
            }
        }
        // Every event is consumed, so the view's own onTouchEvent is not called.
        true
    }
    view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        // Detaching drops the pending runnable and the pressed state.
        override fun onViewDetachedFromWindow(v: View) = cancel()
    })
}
