package com.fenberix.app

import android.app.Activity
import android.view.View

/**
 * Shows an activity's pages in one bottom sheet: the first page opens the sheet, later pages go
 * through the sheet's own page navigation. Closing the sheet by hand finishes the activity.
 */
class TransferSheetHost(private val activity: Activity) {
    private var sheet: SelectionBottomSheet? = null
    private var closing = false

    fun show(title: String, content: View) {
        sheet?.takeIf { it.isShowing }?.let { return it.showPage(title, content, key = title) }
        sheet = SelectionBottomSheet(activity, title, content).apply {
            setOnDismissListener { if (!closing) activity.finish() }
            show()
        }
    }

    /** Closes the sheet, then runs onDone. */
    fun dismiss(onDone: () -> Unit) {
        close()
        onDone()
    }

    /** Closes the sheet without finishing the activity. */
    fun close() {
        closing = true
        sheet?.dismiss()
        sheet = null
    }
}
