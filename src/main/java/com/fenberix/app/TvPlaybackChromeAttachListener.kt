/*
 * Ties the hider's polling loop to window attachment: the first run is posted 3.5 seconds after
 * the frame attaches, and removeCallbacks cancels any pending run on detach.
 */
package com.fenberix.app

import android.view.View
import android.view.ViewGroup

class TvPlaybackChromeAttachListener(
    private val frame: ViewGroup,
    private val hide: TvPlaybackChromeHider,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        frame.postDelayed(hide, 3500L)
    }

    override fun onViewDetachedFromWindow(v: View) {
        frame.removeCallbacks(hide)
    }
}
