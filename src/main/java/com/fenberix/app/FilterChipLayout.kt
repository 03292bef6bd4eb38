/*
 * Lays out visible children in wrapping rows, with onMeasure and onLayout running the same walk
 * over children in the same order so their row breaks agree. onLayout places children using the
 * sizes onMeasure stored, so it depends on measuring first. A shared pixel gap separates chips in
 * a row and also separates rows. Right-to-left layouts mirror each row from the right edge.
 */
package com.fenberix.app

import android.content.Context
import android.view.ViewGroup
import kotlin.math.max

// Places chips in rows, wrapping to a new row when the next chip no longer fits.
internal class FilterChipLayout(context: Context) : ViewGroup(context) {
    /**
     * Eight density-independent pixels converted to whole pixels.
     */
    private val gap = (8 * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
        var row = 0
        var rows = 0
        var height = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) continue
            // Chips may be narrower than the row but never wider, and their height is left free.
            child.measure(
                MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
            // The row > 0 test puts the first chip of each row in place without a fit check. Since
            // row already holds the trailing gap, a width of 200 with chips of 90 gives 98, then
            // 196, and a third chip wraps because 196 + 90 > 200.
            if (row > 0 && row + child.measuredWidth > available) {
                // rows sums the finished rows plus the gaps between them; the last row's height is
                // added only after the loop.
                rows += height + gap
                row = 0
                height = 0
            }
            row += child.measuredWidth + gap
            height = max(height, child.measuredHeight)
        }
        // The width asks for the full row width rather than the widest row.
        setMeasuredDimension(
            resolveSize(available + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(rows + height + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val available = width - paddingLeft - paddingRight
        var row = 0
        var rows = paddingTop
        var height = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) continue
            if (row > 0 && row + child.measuredWidth > available) {
                rows += height + gap
                row = 0
                height = 0
            }
            val childLeft = if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                // Mirrors the left-to-right offset from the right padding edge.
                width - paddingRight - row - child.measuredWidth
            } else {
                paddingLeft + row
            }
            child.layout(childLeft, rows, childLeft + child.measuredWidth, rows + child.measuredHeight)
            row += child.measuredWidth + gap
            height = max(height, child.measuredHeight)
        }
    }

    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
}
