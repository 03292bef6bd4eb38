/*
 * A selection bottom sheet that puts the given search toolbar above the given content as its sheet
 * toolbar.
 */
package com.fenberix.app

import android.view.View
import android.widget.LinearLayout

class CameraPickerSheet(
    activity: MainActivity,
    content: LinearLayout,
    private val searchToolbar: LinearLayout,
    title: String,
) : SelectionBottomSheet(activity, title, content) {
    override fun createSheetToolbar(): View = searchToolbar
}
