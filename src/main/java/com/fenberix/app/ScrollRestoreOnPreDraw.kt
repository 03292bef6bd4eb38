/*
 * Restores a ScrollView to a saved vertical offset just before its next draw. The listener removes
 * itself first, so it runs only once, and returns true so that draw goes ahead.
 */
package com.fenberix.app

import android.view.ViewTreeObserver
import android.widget.ScrollView

internal class ScrollRestoreOnPreDraw(private val scroll: ScrollView, private val restoreY: Int) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        scroll.viewTreeObserver.removeOnPreDrawListener(this)
        scroll.scrollTo(0, restoreY)
        return true
    }
}
