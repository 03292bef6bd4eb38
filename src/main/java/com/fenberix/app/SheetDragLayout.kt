/*
 * Turns vertical finger drags into moves of a bottom sheet: dragging down past thresholds
 * dismisses or collapses it, and dragging up from the handle can stretch or expand it.
 * onInterceptTouchEvent records where the gesture began (inside the scroll list or the handle) and
 * takes over once a mostly vertical move passes the touch slop while the list is scrolled to its
 * top. onTouchEvent then moves translationY, feeds the stretch callback and, on release, decides
 * between expand, collapse, an animated close or a spring back. The callbacks and views are set by
 * the owner; a null callback turns off that behaviour.
 */
package com.fenberix.app

import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.abs

internal open class SheetDragLayout(
    context: Context,
    private val close: () -> Unit,
) : LinearLayout(context) {
    /**
     * Minimum finger travel, in pixels, before a vertical move counts as a sheet drag rather than
     * a tap.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val density = resources.displayMetrics.density
    /**
     * Read once at construction, so this instance does not see a later change to the setting.
     */
    private val reducedMotion = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
        .getBoolean("reducedMotion", false)
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    /**
     * While true, both touch handlers swallow every event, so nothing reaches the children; only
     * resetDismissal clears it.
     */
    private var settling = false
    private var velocity: VelocityTracker? = null
    var scrollView: ScrollView? = null
    var dragHandle: View? = null
    var nestedScrollView: ScrollView? = null
    var expanded = false
    var expandSheet: (() -> Unit)? = null
    var collapseSheet: (() -> Unit)? = null
    var stretchSheet: ((Float) -> Unit)? = null
    var finishStretch: ((Boolean) -> Unit)? = null
    private var stretching = false
    private var touchedScrollView: ScrollView? = null
    private var beganInList = false
    private var beganInHandle = false

    fun blockTouchesForDismissal() {
        settling = true
    }

    fun resetDismissal() {
        animate().cancel()
        translationY = 0f
        settling = false
        dragging = false
        stretching = false
        velocity?.recycle()
        velocity = null
    }

    /**
     * Always forwards false, so a child scroll view can never stop this layout from intercepting,
     * and a sheet drag can still start over it.
     */
    override fun requestDisallowInterceptTouchEvent(disallow: Boolean) {
        super.requestDisallowInterceptTouchEvent(false)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (settling) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                animate().cancel()
                dragging = false
                stretching = false
                downX = event.rawX
                downY = event.rawY
                velocity?.recycle()
                velocity = VelocityTracker.obtain().also { it.addMovement(event) }
                // The nested list is used when the touch lands inside its on-screen bounds and it
                // is shown; otherwise the outer scrollView is tried.
                val location = IntArray(2)
                var candidate = nestedScrollView
                candidate?.getLocationOnScreen(location)
                if (
                    candidate == null ||
                    !candidate.isShown ||
                    event.rawX < location[0] ||
                    event.rawX >= location[0] + candidate.width ||
                    event.rawY < location[1] ||
                    event.rawY >= location[1] + candidate.height
                ) candidate = scrollView
                touchedScrollView = candidate
                candidate?.getLocationOnScreen(location)
                // The bounds are checked again against the chosen list, so a touch outside both
                // lists leaves beganInList false.
                beganInList = candidate != null &&
                    event.rawX >= location[0] &&
                    event.rawX < location[0] + candidate.width &&
                    event.rawY >= location[1] &&
                    event.rawY < location[1] + candidate.height

                val handle = dragHandle
                handle?.getLocationOnScreen(location)
                beganInHandle = handle != null &&
                    event.rawX >= location[0] &&
                    event.rawX < location[0] + handle.width &&
                    event.rawY >= location[1] &&
                    event.rawY < location[1] + handle.height
            }
            MotionEvent.ACTION_MOVE -> {
                // A gesture with more than one pointer never starts a drag.
                if (event.pointerCount > 1) return false
                val deltaY = event.rawY - downY
                // While the list can still scroll up, keep moving the drag origin with the finger.
                if (beganInList && touchedScrollView?.canScrollVertically(-1) == true) {
                    downY = event.rawY
                    return false
                }
                // With a slop of 16 px, a move of 20 px down and 5 px sideways is taken over; a
                // move of 20 px down and 30 px sideways is left to the child.
                if (
                    (deltaY > slop || (beganInHandle && expandSheet != null && deltaY < -slop)) &&
                    abs(deltaY) > abs(event.rawX - downX)
                ) {
                    dragging = true
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                velocity?.recycle()
                velocity = null
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (settling) return true
        velocity?.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val deltaY = event.rawY - downY
                if (!dragging && event.pointerCount == 1) {
                    // Same test as the intercept path, needed when no child took the gesture and
                    // events arrive here directly.
                    val atTop = !beganInList || touchedScrollView?.canScrollVertically(-1) != true
                    if (atTop && (
                            deltaY > slop ||
                            (beganInHandle && expandSheet != null && deltaY < -slop)
                        ) && abs(deltaY) > abs(event.rawX - downX)
                    ) dragging = true
                }
                if (dragging) {
                    // Once stretching has begun, it continues even if the finger goes back below
                    // the start; the value passed is the upward distance, clamped at zero.
                    if (beganInHandle && !expanded && stretchSheet != null && (deltaY < 0 || stretching)) {
                        stretching = true
                        stretchSheet?.invoke((-deltaY).coerceAtLeast(0f))
                    }
                    // Clamped at zero, so the sheet never moves above its resting position.
                    translationY = deltaY.coerceAtLeast(0f)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                velocity?.computeCurrentVelocity(1000)
                val currentVelocity = velocity?.yVelocity ?: 0f
                // At density 2, a drop of 128 px dismisses, and so does a drop of more than 48 px
                // with a downward speed above 2000 px/s; a cancel never dismisses.
                val dismiss = event.actionMasked == MotionEvent.ACTION_UP && dragging &&
                    (translationY >= 64 * density ||
                        (translationY > 24 * density && currentVelocity > 1_000 * density))
                // Expansion needs an upward drag of 40 dp, or of more than 16 dp with an upward
                // fling faster than 1000 dp/s, begun on the handle while collapsed.
                val expand = event.actionMasked == MotionEvent.ACTION_UP &&
                    dragging && beganInHandle && !expanded &&
                    (event.rawY - downY <= -40 * density || (event.rawY - downY < -16 * density && currentVelocity < -1_000 * density))
                velocity?.recycle()
                velocity = null
                dragging = false
                if (stretching) {
                    // finishStretch is told whether an expansion follows, so the stretch can end
                    // consistently with it.
                    finishStretch?.invoke(expand)
                    stretching = false
                }
                // Expansion is checked first; a dismiss collapses an expanded sheet when
                // collapseSheet is set, and otherwise closes it.
                if (expand) {
                    translationY = 0f
                    expandSheet?.invoke()
                } else if (dismiss && expanded && collapseSheet != null) {
                    translationY = 0f
                    collapseSheet?.invoke()
                } else if (dismiss) {
                    // settling is set before the slide-out starts, so touches during the animation
                    // are swallowed until close runs from the end action.
                    settling = true
                    animate()
                        .translationY(height.toFloat())
                        .setDuration(if (reducedMotion) 0L else 320L)
                        .withEndAction { close() }
                        .start()
                } else {
                    animate().translationY(0f).setDuration(if (reducedMotion) 0L else 180L).start()
                }
                return true
            }
        }
        // Claiming every event, including DOWN, keeps the rest of the gesture coming to this
        // layout.
        return true
    }

    override fun onDetachedFromWindow() {
        animate().cancel()
        velocity?.recycle()
        velocity = null
        touchedScrollView = null
        // The nested list is dropped on detach, so the owner must set it again after reattaching.
        nestedScrollView = null
        super.onDetachedFromWindow()
    }
}
