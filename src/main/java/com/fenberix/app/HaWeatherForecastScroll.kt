/*
 * A horizontal scroller that keeps touch gestures from its parent while its content can scroll. It
 * hands a gesture back when the drag turns mostly vertical or the gesture ends.
 */
package com.fenberix.app

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.HorizontalScrollView
import kotlin.math.abs

internal class HaWeatherForecastScroll(context: Context) : HorizontalScrollView(context) {
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var startX = 0f
    private var startY = 0f
    private var ownsGesture = false

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                // Claims the gesture only when content overflows in some direction; otherwise the
                // parent keeps it.
                ownsGesture = canScrollHorizontally(1) || canScrollHorizontally(-1)
                if (ownsGesture) parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> if (ownsGesture) {
                val deltaX = abs(event.x - startX)
                val deltaY = abs(event.y - startY)
                // Gives the gesture back once vertical travel passes slop and exceeds 1.5 times
                // horizontal travel. With slop 8, dy 20 and dx 10 qualify, since 20 is more than
                // 15.
                if (deltaY > slop && deltaY > deltaX * 1.5f) {
                    ownsGesture = false
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        // The reset runs after dispatch, so this view still handles the up or cancel event before
        // the parent can intercept again.
        return super.dispatchTouchEvent(event).also {
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL
            ) {
                ownsGesture = false
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
    }
}
