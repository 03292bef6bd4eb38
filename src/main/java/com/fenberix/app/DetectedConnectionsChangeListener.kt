/*
 * Keeps the detected-connections header and the empty label in step with the discovered container,
 * recomputing both after each child view is added or removed.
 */
package com.fenberix.app

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible

internal class DetectedConnectionsChangeListener(private val detectedHeader: View, private val activity: MainActivity, private val discovered: LinearLayout, private val detectedEmpty: TextView) : ViewGroup.OnHierarchyChangeListener {
    /**
     * Uses the current child count, so three views give the detected-count string formatted with
     * 3. The title changes only if the header holds a view tagged settings-row-title, while the
     * content description is always set.
     */
    private fun update() {
        detectedHeader.findViewWithTag<TextView>("settings-row-title")?.text = activity.getString(R.string.connections_detected_count, discovered.childCount)
        detectedHeader.contentDescription = activity.getString(R.string.connections_detected_count, discovered.childCount)
        // The empty label shows only at zero children.
        detectedEmpty.isVisible = discovered.childCount == 0
    }
    override fun onChildViewAdded(parent: View?, child: View?) = update()
    override fun onChildViewRemoved(parent: View?, child: View?) = update()
}
