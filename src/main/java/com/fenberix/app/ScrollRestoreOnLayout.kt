/*
 * Scrolls to a saved vertical offset after the watched view's next layout change, so the position
 * applies once content has been measured. The listener removes itself first, so it fires only
 * once.
 */
package com.fenberix.app

import android.view.View
import android.widget.ScrollView

private class ScrollRestoreOnLayout(
    private val scroll: ScrollView,
    private val restoreY: Int,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        view.removeOnLayoutChangeListener(this)
        scroll.scrollTo(0, restoreY)
    }
}
