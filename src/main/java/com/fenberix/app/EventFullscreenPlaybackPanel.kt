/*
 * Mounts the event playback controls and a video action row over a fullscreen video frame, and
 * returns a closure that undoes it. The constructor wraps the controls in a vertical panel and
 * switches them to fullscreen presentation. mount puts the panel at the bottom of the zoom
 * viewport, or of the frame itself, and moves the action row to its top end. It registers both
 * with the zoom frame so touches on them do not start zoom gestures, and one layout listener keeps
 * the row's orientation and top gap in step with the panel's top. The returned teardown should run
 * once; it restores the row's parent, slot, params and orientation, and the frame's
 * preparePlaybackActions hook.
 */
package com.fenberix.app

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Event player chrome temporarily mounted over the fullscreen video.
 */
internal class EventFullscreenPlaybackPanel(
    context: Context,
    private val controls: EventPlaybackControls,
) : LinearLayout(context) {

    init {
        tag = "event-fullscreen-overlay"
        orientation = VERTICAL
        setPadding(0, 0, 0, dp(6))
        background = null
        // The controls switch to fullscreen presentation before they are added here, and teardown
        // switches them back only after removing them.
        controls.setFullscreenPresentation(true)
        addView(
            controls,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
    }

    /**
     * Truncates toward zero, so 6 at density 2.75 gives 16 pixels.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    /**
     * Temporarily moves the video action row over the video — into the zoom
     * viewport when there is one, otherwise into the frame — while keeping its
     * listeners, weights, and full button sizes by moving the existing action
     * row instead of rebuilding or compressing it. The row's orientation and
     * top margin follow the space left above the playback panel.
     * Returns a teardown that restores both the overlay and its original parent.
     */
    fun mount(frame: FrameLayout, actionsKey: String): () -> Unit {
        val videoArea = (frame.findViewWithTag("digital-video-zoom-viewport") as? FrameLayout) ?: frame
        val expanded = frame as? ExpandedVideoFrame
        // The hook is saved and held at null while mounted; teardown puts back this same value.
        val releasePrepare = expanded?.preparePlaybackActions
        expanded?.preparePlaybackActions = null
        val actions = frame.findViewWithTag<LinearLayout>(actionsKey)
        val actionsParent = actions?.parent as? ViewGroup
        // The index lets teardown return the row to its old slot, and it is -1 when there is no
        // row or parent.
        val actionsIndex = if (actionsParent != null && actions != null) actionsParent.indexOfChild(actions) else -1
        val originalOrientation = actions?.orientation
        val originalParams = actions?.layoutParams
        // When no view carries actionsKey, only the panel is mounted and every row step below is
        // skipped.
        if (actions != null) {
            actionsParent?.removeView(actions)
            actions.orientation = LinearLayout.VERTICAL
            // Children are stacked with no gap above the first and 2dp above each later one.
            for (i in 0 until actions.childCount) {
                val p = actions.getChildAt(i).layoutParams as LayoutParams
                p.marginStart = 0
                p.topMargin = if (i > 0) dp(2) else 0
                actions.getChildAt(i).layoutParams = p
            }
            videoArea.addView(actions, FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP,
            ).apply { marginEnd = dp(8) })
        }
        videoArea.addView(this, FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM,
        ))
        // The transport row and the video actions must not hijack the zoom
        // gestures while the pointer dwells above them.
        val zoomFrame = frame.findViewWithTag<DigitalVideoZoomFrame>("digital-video-zoom")
        // listOfNotNull leaves out an absent row, and the release is null when the frame has no
        // zoom child.
        val releaseTouchChrome = zoomFrame?.registerTouchChrome(
            *(controls.floatingTouchChrome() + listOfNotNull(actions)).toTypedArray(),
        )
        // The listener is attached to both the panel and the row, because either one moving or
        // resizing changes the space left above the panel.
        val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (actions == null || actions.parent !== videoArea) return@OnLayoutChangeListener
            // top is the height left above the panel, and below 112dp the row turns horizontal to
            // use less height.
            val stack = top < dp(112)
            val wantedOrientation = if (stack) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            if (actions.orientation != wantedOrientation) {
                actions.orientation = wantedOrientation
                for (i in 0 until actions.childCount) {
                    val child = actions.getChildAt(i)
                    val p = child.layoutParams as LayoutParams
                    p.marginStart = if (stack && i > 0) dp(2) else 0
                    p.topMargin = if (!stack && i > 0) dp(2) else 0
                    child.layoutParams = p
                }
            }
            val p = actions.layoutParams as FrameLayout.LayoutParams
            val available = (top - actions.measuredHeight).coerceAtLeast(0)
            // The row is centred in the free space, with at least 8dp above it when the space
            // allows. For example, top 300 with row 200 gives 50, and with 10px free the gap is
            // all 10.
            val gap = (available / 2).coerceAtLeast(minOf(dp(8), available))
            // Setting layoutParams requests another layout, which fires this listener again; the
            // equality check is what stops that loop.
            if (p.topMargin != gap) {
                p.topMargin = gap
                actions.layoutParams = p
            }
        }
        addOnLayoutChangeListener(layoutListener)
        actions?.addOnLayoutChangeListener(layoutListener)
        // The touch registration and listeners are released before any view moves, so the listener
        // cannot react to the teardown itself.
        return {
            releaseTouchChrome?.invoke()
            removeOnLayoutChangeListener(layoutListener)
            actions?.removeOnLayoutChangeListener(layoutListener)
            (parent as? ViewGroup)?.removeView(this)
            // The controls are detached so the same view can be given to another parent.
            removeView(controls)
            controls.setFullscreenPresentation(false)
            if (actions != null && actionsParent != null && originalParams != null) {
                (actions.parent as? ViewGroup)?.removeView(actions)
                actions.orientation = originalOrientation ?: LinearLayout.VERTICAL
                for (i in 0 until actions.childCount) {
                    val child = actions.getChildAt(i)
                    val p = child.layoutParams as LayoutParams
                    p.marginStart = 0
                    p.topMargin = if (i > 0) dp(2) else 0
                    child.layoutParams = p
                }
                // coerceIn turns -1 into 0 and clamps the index if the parent now has fewer
                // children.
                actionsParent.addView(actions, actionsIndex.coerceIn(0, actionsParent.childCount), originalParams)
            }
            expanded?.preparePlaybackActions = releasePrepare
            frame.requestLayout()
        }
    }
}
