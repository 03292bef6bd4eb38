/*
 * Shows light options in a selection sheet, using an empty title when the title is null and
 * returning the options' power button as the header accessory.
 */
package com.fenberix.app

import android.content.Context
import android.view.View

internal class LightBottomSheet(
    title: String?,
    private val body: HaLightOptions,
    context: Context,
) : SelectionBottomSheet(context, title.orEmpty(), body) {
    override fun createHeaderAccessory(): View = body.powerButton
}
