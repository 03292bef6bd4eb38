/*
 * A selection sheet over the given content that sets its height fractions to 0.88 and 0.76.
 */
package com.fenberix.app

import android.widget.LinearLayout

class SavedConnectionSheet(
    activity: MainActivity,
    title: String,
    content: LinearLayout,
) : SelectionBottomSheet(activity, title, content) {
    override val maxHeightFraction: Float = 0.88f
    override val contentHeightFraction: Float = 0.76f
}
