package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ProgressBar

/**
 * Indeterminate horizontal bar, hidden until running is set. The tag lets callers find it by
 * tagName.
 */
class BackupProgressLine(context: Context, tagName: String) : ProgressBar(
    context,
    null,
    android.R.attr.progressBarStyleHorizontal
) {
    init {
        tag = tagName
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(Palette.accent)
        minimumHeight = (3 * resources.displayMetrics.density).toInt()
        // Decorative only, so it stays out of accessibility.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        visibility = GONE
    }

    var running: Boolean
        get() = visibility == VISIBLE
        set(value) {
            visibility = if (value) VISIBLE else GONE
        }
}
