/*
 * Routes touches on a Media3 player view either to its own controls or to a separate zoom frame,
 * so a zoomed video can be pinched and panned without stealing taps from the controller. On each
 * down it stores a copy of the event and hit-tests the controller views. A zoomed touch that
 * misses every control goes straight to the frame. A second finger, or one finger moving past the
 * touch slop on a zoomed video, makes the view cancel its own gesture, replay the stored down and
 * forward the rest. The fields are reset when the gesture ends or the view detaches.
 */
package com.fenberix.app

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import kotlin.math.hypot

class ZoomVideoPlayerView : PlayerView {
    /**
     * While this is null or not shown, every event goes through the normal PlayerView path
     * untouched.
     */
    internal var digitalZoom: DigitalVideoZoomFrame? = null

    /**
     * When true, every remaining event of the current gesture goes to the frame and none to
     * PlayerView.
     */
    private var ownsPinch = false
    /**
     * Owned copy of the gesture's down event: it is replayed to the frame on takeover and is the
     * start point for the slop distance, so it must be recycled whenever it is replaced or
     * dropped.
     */
    private var firstDown: MotionEvent? = null
    /**
     * Set when the down lands on a TimeBar, so scrubbing a zoomed video is not turned into a pan;
     * a second finger still starts a pinch.
     */
    private var seekTouch = false

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    private fun controlAt(event: MotionEvent): View? {
        val root = findViewById<View>(androidx.media3.ui.R.id.exo_controller) ?: return null
        val origin = IntArray(2)
        // Event coordinates are relative to this view, so adding this origin gives screen
        // coordinates that can be compared with each control's own screen position.
        getLocationOnScreen(origin)
        return hitTest(origin, event, root)
    }

    /**
     * The deepest control under the pointer: a [TimeBar] or a clickable view that is not a
     * `ViewGroup`. `null` when the pointer lands on no such control.
     */
    private companion object {
        private fun hitTest(origin: IntArray, event: MotionEvent, view: View): View? {
            if (!view.isShown || !view.isEnabled) return null
            val viewAt = IntArray(2)
            view.getLocationOnScreen(viewAt)
            val screenX = origin[0] + event.x
            val screenY = origin[1] + event.y
            // Bounds are half-open: a view at x=100 with width 50 takes 100 up to 149.99 but not
            // 150.
            if (screenX < viewAt[0] || screenX >= viewAt[0] + view.width ||
                screenY < viewAt[1] || screenY >= viewAt[1] + view.height
            ) {
                return null
            }
            if (view is ViewGroup) {
                // Children are visited last to first because later children are drawn on top.
                for (index in view.childCount - 1 downTo 0) {
                    hitTest(origin, event, view.getChildAt(index))?.let { return it }
                }
            }
            // A TimeBar is returned whatever its type, but a clickable ViewGroup is only a
            // container and never counts as a control itself.
            return if (view is TimeBar || (view !is ViewGroup && view.isClickable)) view else null
        }
    }

    /** Cancel `PlayerView`'s own gesture, then respond to everything from here on. */
    private fun takeGesture(frame: DigitalVideoZoomFrame, event: MotionEvent) {
        val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
        try {
            super.dispatchTouchEvent(cancel)
        } finally {
            cancel.recycle()
        }
        // The replayed down gives the frame a complete gesture. The current event reaches the
        // frame afterwards, because ownsPinch is true by the time the caller forwards it.
        firstDown?.let { forward(frame, it) }
        ownsPinch = true
        parent?.requestDisallowInterceptTouchEvent(true)
    }

    /** Hand an event to the frame, re-expressing it in the frame's coordinates. */
    private fun forward(frame: DigitalVideoZoomFrame, event: MotionEvent): Boolean {
        val ours = IntArray(2)
        val theirs = IntArray(2)
        getLocationOnScreen(ours)
        frame.getLocationOnScreen(theirs)
        val shifted = MotionEvent.obtain(event)
        // Example: this view at screen y=200 and the frame at y=260 give an offset of -60, so
        // y=100 here becomes y=40 in the frame.
        shifted.offsetLocation((ours[0] - theirs[0]).toFloat(), (ours[1] - theirs[1]).toFloat())
        try {
            return frame.dispatchTouchEvent(shifted)
        } finally {
            shifted.recycle()
        }
    }

    /**
     * Routes pinches, and pans over a zoomed video, to [digitalZoom]; everything else goes to
     * `PlayerView`.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val frame = digitalZoom
        if (frame == null || !frame.isShown) return super.dispatchTouchEvent(event)

        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Recycles a copy left over from a gesture that never got an up or cancel.
            firstDown?.recycle()
            firstDown = MotionEvent.obtain(event)
            ownsPinch = false
            val control = controlAt(event)
            seekTouch = control is TimeBar
            // Touches landing on a control stay with the controls even when zoomed.
            if (frame.zoomState.isZoomed && control == null) {
                ownsPinch = true
                parent?.requestDisallowInterceptTouchEvent(true)
            }
        }

        // A second finger takes the gesture even when the video is not zoomed and even over a
        // control.
        if (!ownsPinch && event.actionMasked == MotionEvent.ACTION_POINTER_DOWN && event.pointerCount >= 2) {
            takeGesture(frame, event)
        }

        // A single finger over a zoomed video pans once it moves past the touch slop.
        if (!ownsPinch && !seekTouch && frame.zoomState.isZoomed &&
            event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1
        ) {
            // Example: with a slop of 24 px, a move from (10,10) to (30,25) covers
            // hypot(20,15)=25, which is past the slop, so the pan starts.
            val start = firstDown
            if (start != null &&
                hypot(
                    (event.x - start.x).toDouble(),
                    (event.y - start.y).toDouble()
                ).toFloat() > ViewConfiguration.get(context).scaledTouchSlop
            ) {
                takeGesture(frame, event)
            }
        }

        // Forwarded events count as handled whatever the frame returns.
        val handledByZoom = when {
            ownsPinch -> {
                forward(frame, event)
                true
            }
            else -> super.dispatchTouchEvent(event)
        }

        // seekTouch is not cleared here; the next down overwrites it.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            firstDown?.recycle()
            firstDown = null
            ownsPinch = false
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        return handledByZoom
    }

    /**
     * Drops the stored down so it is recycled if the view detaches mid-gesture.
     */
    override fun onDetachedFromWindow() {
        firstDown?.recycle()
        firstDown = null
        ownsPinch = false
        super.onDetachedFromWindow()
    }
}
