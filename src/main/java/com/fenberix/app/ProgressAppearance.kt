package com.fenberix.app

import android.content.res.ColorStateList
import android.view.View
import android.widget.ProgressBar
import androidx.media3.ui.R

/** Tints the player's buffering spinner with the palette accent color. */
fun View.tintVideoBuffering() {
    // Views lacking the media3 buffering spinner are left unchanged.
    findViewById<ProgressBar>(R.id.exo_buffering)
        ?.indeterminateTintList = ColorStateList.valueOf(Palette.accent)
}
