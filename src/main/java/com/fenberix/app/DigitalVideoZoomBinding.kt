/*
 * Wraps a PlayerView's content frame in a DigitalVideoZoomFrame so the video can be zoomed,
 * putting the frame at the content's old index with its old layout params. Returns null in
 * television mode or when the content or its parent is missing. A second call returns the frame
 * already installed instead of wrapping again.
 */
package com.fenberix.app

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView

internal fun PlayerView.installDigitalZoom(state: DigitalVideoZoomState = DigitalVideoZoomState()): DigitalVideoZoomFrame? {
    if (TelevisionMode.enabled(context)) return null
    val content = findViewById<View>(androidx.media3.ui.R.id.exo_content_frame) ?: return null
    val existing = content.parent as? FrameLayout
    // The content lives inside frame.content, so a zoom frame as its grandparent marks an earlier
    // install.
    if (existing?.parent is DigitalVideoZoomFrame) return existing.parent as DigitalVideoZoomFrame
    val parent = content.parent as? ViewGroup ?: return null
    val index = parent.indexOfChild(content)
    val params = content.layoutParams
    parent.removeView(content)
    val frame = DigitalVideoZoomFrame(context, state).apply {
        setOnClickListener {
            if (useController) if (isControllerFullyVisible) hideController() else showController()
        }
    }
    (this as? ZoomVideoPlayerView)?.digitalZoom = frame
    setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
        frame.setPlaybackControlsVisible(visibility == View.VISIBLE)
    })
    // The listener reports only later changes, so the current controller state is applied once
    // here.
    frame.setPlaybackControlsVisible(isControllerFullyVisible)
    frame.content.addView(content, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
    parent.addView(frame, index, params)
    return frame
}
