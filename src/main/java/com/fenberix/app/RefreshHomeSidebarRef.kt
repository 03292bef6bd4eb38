/*
 * Calls MainActivity.tabletActivitySidebar on every invocation and returns the resulting View.
 */
package com.fenberix.app

import android.view.View

class RefreshHomeSidebarRef(private val receiver: MainActivity) : kotlin.jvm.functions.Function0<View> {
    override fun invoke(): View {
        return receiver.tabletActivitySidebar()
    }
}
