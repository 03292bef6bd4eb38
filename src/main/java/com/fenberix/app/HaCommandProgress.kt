/*
 * A thin bar shown while a command waits: a faint full-width track with an opaque segment 30% as
 * wide sweeping back and forth. setPending sets the visibility and calls updateMotion. Attach and
 * both visibility callbacks also call updateMotion, so the animator runs only while pending and
 * actually on screen. With the reducedMotion setting on, or animators disabled system-wide, the
 * segment rests centered. Accessibility reports it as a progress bar in a polite live region with
 * the waiting text.
 */
package com.fenberix.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.AccelerateDecelerateInterpolator

internal class HaCommandProgress(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var animator: ValueAnimator? = null
    /**
     * Runs 0 to 1 and places the segment's left edge at that fraction of the free width. 0.5
     * centers it.
     */
    private var phase = 0.5f
    private var pending = false

    init {
        visibility = View.INVISIBLE
        contentDescription = context.getString(R.string.ha_improve_waiting)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
    }

    internal fun getAnimating() = animator?.isRunning == true

    fun setPending(value: Boolean) {
        pending = value
        visibility = if (value) View.VISIBLE else View.INVISIBLE
        updateMotion()
        invalidate()
    }

    private fun stopMotion() {
        animator?.cancel()
        animator?.removeAllUpdateListeners()
        animator = null
    }

    private fun updateMotion() {
        // isShown also requires every ancestor to be visible.
        val canAnimate = pending && isAttachedToWindow && windowVisibility == VISIBLE && isShown
        if (!canAnimate) {
            stopMotion()
            return
        }
        val reduced = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
            .getBoolean("reducedMotion", false)
        // areAnimatorsEnabled exists only from API 26, so older versions treat animators as
        // enabled.
        val enabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            ValueAnimator.areAnimatorsEnabled()
        if (reduced || !enabled) {
            // Without motion the indicator rests in the middle.
            stopMotion()
            phase = 0.5f
            invalidate()
            return
        }
        // A running animator is kept, since replacing it would snap the segment back to the start.
        if (animator != null) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // Each sweep takes 850 ms and then reverses, so one round trip lasts 1700 ms.
            duration = 850
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                phase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateMotion()
    }

    override fun onDetachedFromWindow() {
        // Stops the endless animator so it does not keep invalidating a detached view.
        stopMotion()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateMotion()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateMotion()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "android.widget.ProgressBar"
    }

    override fun onDraw(canvas: Canvas) {
        if (!pending) return
        val radius = height / 2f
        paint.color = Palette.accent
        // Setting the color resets alpha, so the faint track alpha of 45 of 255 is applied after
        // it each draw.
        paint.alpha = 45
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
        paint.alpha = 255
        val indicator = width * 0.3f
        // For example, width 200 gives a 60 px segment whose left edge moves from 0 to 140. At
        // phase 0.5 it sits at 70.
        val left = (width - indicator) * phase
        canvas.drawRoundRect(left, 0f, left + indicator, height.toFloat(), radius, radius, paint)
    }
}
