/*
 * Handles system back presses, enabled from creation, by running the supplied backTo function.
 */
package com.fenberix.app

import androidx.activity.OnBackPressedCallback

internal class CameraDetailBackCallback(private val backTo: () -> Unit) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = backTo()
}
