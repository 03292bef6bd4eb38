/*
 * Hosts a sensor history view in a selection sheet and closes that view before the sheet itself is
 * dismissed.
 */
package com.fenberix.app

import android.content.Context

internal class HistoryBottomSheet(
    private val body: HaSensorHistoryView,
    context: Context,
    title: String,
) : SelectionBottomSheet(context, title, body) {
    override fun dismiss() {
        body.close()
        super.dismiss()
    }
}
