package com.fenberix.app

import android.view.View

/** Preview view together with the actions that start and stop it. */
data class StreamPreview(
    val view: View,
    val start: () -> Unit,
    val stop: () -> Unit,
)
