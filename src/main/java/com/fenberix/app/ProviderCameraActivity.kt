package com.fenberix.app

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.media3.ui.PlayerView

fun FrameLayout.installProviderLiveDigitalZoom(state: DigitalVideoZoomState) {
    // On television no zoom frame is installed, and nested cards are left untouched too.
    if (TelevisionMode.enabled(context)) {
        return
    }
    // Move the video children into a zoomable frame; nested camera cards get their own.
    // In a group view the frame stays hidden while any camera card is present.
    val children = (0 until childCount).map(::getChildAt)
    val videoChildren =
        children.filter { child ->
            (child is ImageView && child !is ImageButton) ||
                (child is PlayerView && !child.useController)
        }
    val viewport =
        if (videoChildren.isNotEmpty()) {
            // The index is taken before removal, so the frame lands where the first video child
            // was.
            val insertionIndex = videoChildren.minOf(::indexOfChild)
            DigitalVideoZoomFrame(context, state).also { frame ->
                videoChildren.forEach { child ->
                    val params = child.layoutParams
                    // The layout params were read before removal and are reused inside the frame.
                    removeView(child)
                    frame.content.addView(child, params)
                }
                addView(frame, insertionIndex, FrameLayout.LayoutParams(-1, -1))
            }
        } else {
            // With no loose video children, any existing frame is reused and a second one is not
            // added.
            children.filterIsInstance<DigitalVideoZoomFrame>().firstOrNull()
        }

    children.filterIsInstance<IpCameraCard>().forEach { card ->
        card.installProviderLiveDigitalZoom(state)
    }
    (this as? ScryptedCameraView)?.let { group ->
        if (children.any { it is IpCameraCard }) {
            viewport?.isVisible = false
        }
        // This replaces any hierarchy listener set earlier, since a ViewGroup holds only one.
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(
                parent: View,
                child: View,
            ) {
                if (child is IpCameraCard) {
                    viewport?.isVisible = false
                    child.installProviderLiveDigitalZoom(state)
                }
            }

            override fun onChildViewRemoved(
                parent: View,
                child: View,
            ) {
                // The frame is shown again only once the last camera card has gone.
                if (child is IpCameraCard && group.children.none { it is IpCameraCard }) {
                    viewport?.isVisible = true
                }
            }
        })
    }
}
