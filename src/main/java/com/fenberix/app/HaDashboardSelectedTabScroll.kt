/*
 * Runnable that centres the selected page's tab in the tab strip's HorizontalScrollView, doing
 * nothing once the tabs view is detached or the controller's tab signature has changed.
 */
package com.fenberix.app

import android.view.View
import android.widget.HorizontalScrollView

internal class HaDashboardSelectedTabScroll(
    private val tabs: View,
    private val controller: HomeAssistantDashboardController,
    private val signature: String,
    private val document: HaDashboardDocument,
) : Runnable {

    override fun run() {
        if (!tabs.isAttachedToWindow || controller.tabsSignature != signature) return
        val selectedIndex = document.pages.indexOfFirst { it.id == document.selectedId }
        val selectedTab = controller.tabButtons.getChildAt(selectedIndex)
        val scroller = controller.tabButtons.parent as? HorizontalScrollView ?: return
        // A tab at left 500 and width 100 in a 300-wide scroller scrolls to 400; offsets below
        // zero clamp to 0.
        if (selectedTab != null) scroller.scrollTo(
            (selectedTab.left - (scroller.width - selectedTab.width) / 2).coerceAtLeast(0),
            0,
        )
    }
}
