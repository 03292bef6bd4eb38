/*
 * Lays out its children either as a vertical stack of full-width children or, in fullscreen when
 * wide enough, as one horizontal row. In that row the first child takes the leftover width through
 * weight 1 and the rest wrap their content. The choice is redone on every measure pass, before the
 * superclass measures.
 */
package com.fenberix.app

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

/** A responsive row: two compact stacks, or one wide player control row. */
class EventPlaybackBottomRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    var fullscreen: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                // The layout request makes the next measure pass pick the orientation again.
                requestLayout()
            }
        }
    /**
     * The default threshold never allows the row layout until a caller supplies a real width.
     */
    var compactWidth: () -> Int = { Int.MAX_VALUE }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // An unspecified width has no size to compare. For example, a threshold of 600 with an
        // exact 720 in fullscreen gives the row layout.
        val horizontal = fullscreen &&
            MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED &&
            width >= compactWidth()
        val wanted = if (horizontal) HORIZONTAL else VERTICAL
        if (orientation != wanted) orientation = wanted
        gravity = Gravity.CENTER_VERTICAL
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val p = child.layoutParams as LayoutParams
            val wantedWidth = if (horizontal) {
                if (i == 0) 0 else LayoutParams.WRAP_CONTENT
            } else {
                LayoutParams.MATCH_PARENT
            }
            val wantedWeight = if (horizontal && i == 0) 1f else 0f
            // Params are written back only when they change, so a steady layout requests no extra
            // passes.
            if (p.width != wantedWidth || p.weight != wantedWeight) {
                p.width = wantedWidth
                p.weight = wantedWeight
                child.layoutParams = p
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
