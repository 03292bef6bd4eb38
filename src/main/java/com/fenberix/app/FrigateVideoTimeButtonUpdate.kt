/*
 * Wraps a call to onCreateTimeButtonUpdate with fixed arguments as a function that takes no
 * arguments.
 */
package com.fenberix.app

import android.widget.LinearLayout

internal class FrigateVideoTimeButtonUpdate(
    private val activity: FrigateVideoActivity,
    private val first: Boolean,
    private val button: LinearLayout,
    private val title: Int,
) : () -> Unit {

    override fun invoke() = onCreateTimeButtonUpdate(activity, first, button, title)
}
