package com.fenberix.app

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * Sizes the video to 16:9 of its width, or to a fixed short height in phone column layouts.
 * Fullscreen keeps the parent's measurement.
 */
internal class HomeAssistantCameraFrame(
    context: Context,
    private val owner: HomeAssistantCameraView,
) : FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = if (owner.fullscreenMode) {
            heightMeasureSpec
        } else {
            // Phones in column mode get a fixed 218 dp; tablets and wide layouts use the ratio.
            val limitedHeight = if (owner.columnMode && !resources.configuration.tabletLayoutPolicy().tablet) {
                owner.dp(218)
            } else {
                // Integer math truncates: a 1080 px width gives 607 px (1080 * 9 / 16 = 607.5).
                View.MeasureSpec.getSize(widthMeasureSpec) * 9 / 16
            }
            // EXACTLY forces children to this height whatever the parent allowed.
            View.MeasureSpec.makeMeasureSpec(limitedHeight, View.MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthMeasureSpec, height)
    }
}
