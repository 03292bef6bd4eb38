/*
 * Exposes the range bar's two handles to accessibility services as virtual views 0 for the start
 * and 1 for the end, each reported as a SeekBar running from zero to the media duration. Hit
 * testing, bounds and edits go through the bar's nearest, handleBounds and edit, so all clamping
 * stays in the bar. Scroll actions step the chosen edge by one second and set-progress takes an
 * absolute millisecond value.
 */
package com.fenberix.app

import android.content.Context
import android.os.Bundle
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper

// Thin adapter that makes the custom bar usable by TalkBack as two sliders.
class EventExcerptRangeBarAccessibility(
  private val bar: EventExcerptRangeBar,
  private val context: Context
) : ExploreByTouchHelper(bar) {
  override fun getVirtualViewAt(x: Float, y: Float) =
    if (y in 0f..bar.height.toFloat()) bar.nearest(x) else ExploreByTouchHelper.INVALID_ID

  override fun getVisibleVirtualViews(ids: MutableList<Int>) {
    ids += 0
    ids += 1
  }

  override fun onPopulateNodeForVirtualView(id: Int, node: AccessibilityNodeInfoCompat) {
    node.className = "android.widget.SeekBar"
    val label = if (id == 0) R.string.excerpt_start else R.string.excerpt_end
    node.contentDescription = context.getString(label, excerptClock(if (id == 0) bar.range.startMs else bar.range.endMs))
    node.setBoundsInParent(bar.handleBounds(id))
    node.isFocusable = true
    node.isEnabled = bar.isEnabled
    node.setRangeInfo(
      AccessibilityNodeInfoCompat.RangeInfoCompat.obtain(
        AccessibilityNodeInfoCompat.RangeInfoCompat.RANGE_TYPE_FLOAT,
        0f, bar.durationMs.toFloat(), if (id == 0) bar.range.startMs.toFloat() else bar.range.endMs.toFloat()
      )
    )
    node.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD)
    node.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD)
    node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SET_PROGRESS)
  }

  override fun onPerformActionForVirtualView(id: Int, action: Int, args: Bundle?): Boolean {
    // A disabled bar refuses every action, matching the isEnabled flag reported on each node.
    if (!bar.isEnabled) return false
    val now = if (id == 0) bar.range.startMs else bar.range.endMs
    val value = when (action) {
      AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD -> now + 1_000
      AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD -> now - 1_000
      AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SET_PROGRESS.id ->
        args?.getFloat(AccessibilityNodeInfoCompat.ACTION_ARGUMENT_PROGRESS_VALUE)?.toLong() ?: return false
      else -> return false
    }
    bar.edit(id, value)
    return (if (id == 0) bar.range.startMs else bar.range.endMs) != now
  }
}
