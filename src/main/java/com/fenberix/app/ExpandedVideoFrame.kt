package com.fenberix.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * The frame of an expanded video: the picture fills it, and its playback actions (sound and
 * fullscreen) sit in a column at its bottom end, above the picture. Before each measure the frame
 * runs preparePlaybackActions, which keeps that column above views added after it; a host that
 * moves the column elsewhere (EventFullscreenPlaybackPanel) holds the hook back meanwhile.
 */
class ExpandedVideoFrame(context: Context) : FrameLayout(context) {
    var preparePlaybackActions: (() -> Unit)? = null

    init {
        setBackgroundColor(android.graphics.Color.BLACK)
    }

    /** Adds the sound and fullscreen buttons as one column tagged [tag]. */
    fun addPlaybackActions(sound: View, fullscreen: View, tag: String) {
        val actions = LinearLayout(context).apply {
            this.tag = tag
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { setColor(0x99000000.toInt()); cornerRadius = dp(12).toFloat() }
        }
        listOf(sound, fullscreen).forEachIndexed { index, button ->
            (button.parent as? ViewGroup)?.removeView(button)
            actions.addView(button, LinearLayout.LayoutParams(dp(44), dp(44)).apply { if (index > 0) topMargin = dp(2) })
        }
        addView(actions, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM).apply {
            marginEnd = dp(8)
            bottomMargin = dp(8)
        })
        preparePlaybackActions = {
            // Only a column still in this frame and not already on top is moved, so the hook
            // requests no layout once the column is in place.
            if (actions.parent === this && indexOfChild(actions) != childCount - 1) bringChildToFront(actions)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        preparePlaybackActions?.invoke()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
