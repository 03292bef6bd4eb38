/*
 * A frame that swaps its page content with a short horizontal slide. The current content slides
 * out, then change() runs and the new content slides in from the opposite side. A token counter
 * cancels callbacks from a superseded transition or from a detached view. Touches are swallowed
 * while a slide is running. Without motion, change() runs immediately.
 */
package com.fenberix.app

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout

/**
 * The view has only a Context constructor, so XML inflation is not supported; the annotation
 * silences that lint check.
 */
@SuppressLint("ViewConstructor")
class HaDashboardPageFrame(context: Context) : FrameLayout(context) {

    /**
     * Incremented by each showPage call and on detach; animation listeners act only while their
     * captured value still matches it.
     */
    private var token = 0
    var transitioning = false
        private set

    init {
        tag = "ha-dashboard-page-content"
        clipChildren = true
        clipToPadding = true
    }

    /**
     * Motion is off when the stored reducedMotion flag is set or, from API 26, when the system has
     * animators disabled; older versions assume animators are enabled.
     */
    private fun motionEnabled(): Boolean =
        !context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getBoolean("reducedMotion", false) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled())

    /**
     * change() returns false to stop the transition without sliding any content back in.
     */
    fun showPage(direction: Int, change: () -> Boolean) {
        val sequence = ++token
        clearAnimation()
        transitioning = false
        // Without motion, or before the view is laid out or attached, change runs immediately and
        // its result is ignored.
        if (!motionEnabled() || width == 0 || !isAttachedToWindow) {
            change()
            return
        }

        transitioning = true
        // With direction 1 the content slides out from 0 to -1 widths and in from 1 to 0; a
        // negative direction reverses both.
        val sign = if (direction >= 0) 1f else -1f
        val out = slideAnimation(0f, -sign)
        out.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) = Unit
            override fun onAnimationRepeat(animation: Animation) = Unit
            override fun onAnimationEnd(animation: Animation) {
                if (sequence != token || !isAttachedToWindow) return
                // change() runs only after the slide-out has finished, so the old content is never
                // visible while it is being replaced.
                if (!change()) {
                    transitioning = false
                    clearAnimation()
                    return
                }
                val inAnimation = slideAnimation(sign, 0f)
                inAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) = Unit
                    override fun onAnimationRepeat(animation: Animation) = Unit
                    override fun onAnimationEnd(animation: Animation) {
                        // Only the latest transition clears the flag; an older listener firing
                        // late leaves it unchanged.
                        if (sequence == token) {
                            transitioning = false
                            clearAnimation()
                        }
                    }
                })
                startAnimation(inAnimation)
            }
        })
        startAnimation(out)
    }

    /**
     * Intercepting and consuming every touch during a slide keeps children from receiving taps
     * while the content moves.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
        transitioning || super.onInterceptTouchEvent(event)

    override fun onTouchEvent(event: MotionEvent): Boolean =
        transitioning || super.onTouchEvent(event)

    override fun onDetachedFromWindow() {
        // Makes pending listeners stale, so a slide ending after detach cannot call change().
        token++
        transitioning = false
        clearAnimation()
        super.onDetachedFromWindow()
    }

    private companion object {
        /**
         * From and to are fractions of the view's own width; the vertical offset stays at zero.
         */
        fun slideAnimation(from: Float, to: Float): TranslateAnimation =
            TranslateAnimation(
                Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            ).apply {
                duration = 110L
                interpolator = DecelerateInterpolator()
            }
    }
}
