/*
 * Back-press callback, enabled from creation, that only runs the supplied return action.
 */
package com.fenberix.app

import androidx.activity.OnBackPressedCallback

private class ExpandedBackCallback(
    private val onReturn: () -> Unit,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = onReturn()
}
