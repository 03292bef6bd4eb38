package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout

/**
 * One camera of an ImmersiveCameraGrid: frames the camera's live card (content), which fills the
 * rectangle the grid lays the tile out in. A tap on the tile selects it; the grid expands or
 * collapses it and reports the state back through setExpanded.
 */
class ImmersiveCameraTile(
    context: Context,
    content: View,
    name: CharSequence,
) : FrameLayout(context) {
    init {
        setBackgroundColor(Color.BLACK)
        contentDescription = name
        isFocusable = true
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setExpanded(false)
    }

    /** Sets the tap action; null removes it, so a closed grid no longer receives taps. */
    fun onSelect(action: (() -> Unit)?) {
        setOnClickListener(action?.let { OnClickListener { it() } })
        isClickable = action != null
    }

    /** Moves input focus, and a screen reader's focus, to this tile. */
    fun focusOverview() {
        requestFocus()
        val accessibility = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        if (accessibility?.isEnabled == true) {
            performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        }
    }

    /** The expanded tile is marked selected, which screen readers announce. */
    fun setExpanded(expanded: Boolean) {
        isSelected = expanded
    }
}
