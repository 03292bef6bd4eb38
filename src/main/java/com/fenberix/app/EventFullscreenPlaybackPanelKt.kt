/*
 * Builds the translucent rounded background for floating player chrome: the palette background at
 * alpha 218 of 255, with corners of 10dp.
 */
@file:JvmName("EventFullscreenPlaybackPanelKt")

package com.fenberix.app

import android.content.Context
import android.graphics.drawable.GradientDrawable

import androidx.core.graphics.ColorUtils

/** Translucent rounded player surface. */
internal fun floatingPlaybackSurface(context: android.content.Context) =
    GradientDrawable().apply {
        setColor(ColorUtils.setAlphaComponent(Palette.background, 218))
        cornerRadius = 10 * context.resources.displayMetrics.density
    }
