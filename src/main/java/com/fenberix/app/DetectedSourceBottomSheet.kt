/*
 * Configures a selection bottom sheet for detected sources with fixed height fractions; label must
 * not be null, or the !! throws.
 */
package com.fenberix.app

import android.widget.LinearLayout

internal class DetectedSourceBottomSheet(activity: MainActivity, root: LinearLayout, label: String?) :
    SelectionBottomSheet(activity, label!!, root) {
    override val maxHeightFraction: Float? = .88f
    override val contentHeightFraction: Float = .76f
}
