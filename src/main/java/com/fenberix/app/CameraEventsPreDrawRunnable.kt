/*
 * Restores the saved list scroll offset from the camera-event return state, skipping it if the
 * scroll view is no longer attached.
 */
package com.fenberix.app

import android.view.View
import android.widget.ScrollView

internal class CameraEventsPreDrawRunnable(
    private val holder: View,
    private val scroll: ScrollView,
    private val back: MainActivity.CameraEventBrowseReturn,
) : Runnable {
    override fun run() {
        if (scroll.isAttachedToWindow) scroll.scrollTo(0, back.listScrollY)
    }
}
