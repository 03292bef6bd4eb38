/*
 * Works out how many pixels a sheet may take up, between the bottom of the window's visible frame
 * and a top limit that can keep the app header usable. sheetHostActivity unwraps ContextWrapper
 * layers to reach the Activity, whose decor view is searched for a view tagged phone-header or
 * tablet-header. When protection is on and the header is visible, the top sits just under the
 * lowest visible wordmark or clickable view inside it; otherwise a fixed margin under the visible
 * frame's top is used.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

internal fun Context.sheetHostActivity(): Activity? {
    var current: Context = this
    while (current !is Activity && current is ContextWrapper) {
        current = current.baseContext
    }
    return current as? Activity
}

internal fun Context.sheetAvailableHeight(protectHeader: Boolean = true): Int {
    val window = sheetHostActivity()?.window?.decorView
    val visibleFrame = Rect().also { visible ->
        window?.getWindowVisibleDisplayFrame(visible)
    }
    // A zero bottom, which is what an unfilled frame gives without an activity, falls back to the
    // display height.
    val bottom = visibleFrame.bottom.takeIf { it > 0 }
        ?: resources.displayMetrics.heightPixels
    val density = resources.displayMetrics.density
    fun dp(value: Int): Int = (value * density).toInt()
    val header = window?.findViewWithTag<View>("phone-header")
        ?: window?.findViewWithTag<View>("tablet-header")
    val top = if (!protectHeader || header == null) {
        visibleFrame.top + dp(16)
    } else {
        val headerFrame = Rect()
        if (header.getGlobalVisibleRect(headerFrame)) {
            var protectedBottom = 0
            // Lowest screen edge of the visible wordmark or clickable views inside the header.
            fun protectBottom(view: View) {
                if (!view.isShown) return
                if (view is BrandWordmarkView || view.isClickable) {
                    val frame = Rect()
                    if (view.getGlobalVisibleRect(frame)) {
                        val screenOrigin = IntArray(2)
                        val windowOrigin = IntArray(2)
                        view.getLocationOnScreen(screenOrigin)
                        view.getLocationInWindow(windowOrigin)
                        // Shifts the rectangle by the difference between the view's screen and
                        // window positions, so it is compared in screen coordinates like
                        // visibleFrame.
                        frame.offset(
                            screenOrigin[0] - windowOrigin[0],
                            screenOrigin[1] - windowOrigin[1],
                        )
                        protectedBottom = max(protectedBottom, frame.bottom)
                    }
                }
                if (view is ViewGroup) {
                    for (index in 0 until view.childCount) {
                        protectBottom(view.getChildAt(index))
                    }
                }
            }
            protectBottom(header)
            if (protectedBottom > 0) {
                max(
                    visibleFrame.top + dp(4),
                    protectedBottom + dp(4),
                )
            } else {
                // With nothing protectable inside the header, the top goes 8 dp below the header's
                // visible bottom.
                headerFrame.bottom + dp(8)
            }
        } else {
            visibleFrame.top + dp(16)
        }
    }
    // For a bottom of 2000 and a top of 300 the result is 1700; a top at or below the bottom still
    // gives 1.
    return (bottom - top).coerceAtLeast(1)
}
