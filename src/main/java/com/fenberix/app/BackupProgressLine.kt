package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ProgressBar

/**
 * Indeterminate horizontal bar, hidden until setRunning(true). The tag lets callers find it by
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

    fun setRunning(running: Boolean) {
        visibility = if (running) VISIBLE else GONE
    }
}
