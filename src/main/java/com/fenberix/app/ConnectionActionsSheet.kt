/*
 * Drives the add-connection flow inside one bottom sheet. A category grid leads to a family page
 * of choices, and picking one opens the activity's configuration page, with back navigation
 * stepping in reverse. ONVIF skips the family page and goes straight to configuration.
 */
package com.fenberix.app

import android.view.View

class ConnectionActionsSheet(
    private val activity: MainActivity,
    title: String,
) : SelectionBottomSheet(activity, title) {
    override val maxHeightFraction: Float = 0.88f
    override val contentHeightFraction: Float = 0.76f

    /**
     * The grid is rebuilt on each call, so each back navigation to it shows a fresh page.
     */
    override fun createSheetContent(): View = ConnectionCategoryGrid(activity) { category ->
        if (category == "onvif") {
            family("onvif", forward = true, selected = "onvif")
        } else {
            family(category, forward = true)
        }
    }

    private fun family(category: String, forward: Boolean = true, selected: String? = null) {
        val familyTitle = activity.getString(
            when (category) {
                "nvr" -> R.string.connections_add_nvr
                "ip" -> R.string.connections_add_camera
                else -> R.string.connections_bridge
            },
        )
        // A preselected entry jumps directly to configuration without showing the family page.
        if (selected != null) {
            configure(category, selected)
            return
        }
        // NVR and IP call connectionFamilyAddContent with true and false. Every other category
        // gets bridge content, and the IP and bridge pages also take a callback into
        // showConnectionActionsChoose.
        val content = when (category) {
            "nvr" -> activity.connectionFamilyAddContent(true) { configure(category, it) }
            "ip" -> activity.connectionFamilyAddContent(false, { MainActivity.showConnectionActionsChoose(activity, it) }) { configure(category, it) }
            else -> activity.connectionBridgeAddContent({ MainActivity.showConnectionActionsChoose(activity, it) }) { configure(category, it) }
        }
        content.setPadding(dp(20), dp(12), dp(20), dp(24))
        showPage(familyTitle, content, back = {
            showPage(activity.getString(R.string.connections_add), createSheetContent(), forward = false)
        }, forward = forward)
    }

    // Going back from configuration returns to the category grid for ONVIF, otherwise to the family page.
    private fun configure(category: String, selected: String) {
        activity.configureConnectionSheet(this, selected) {
            if (category == "onvif") showPage(activity.getString(R.string.connections_add), createSheetContent(), forward = false)
            else family(category, forward = false)
        }
    }
}
