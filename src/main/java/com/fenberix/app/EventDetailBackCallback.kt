/*
 * On a back press, runs the function in the pair's second slot; the event in the first slot is not
 * read.
 */
package com.fenberix.app

import androidx.activity.OnBackPressedCallback
import kotlin.Pair

internal class EventDetailBackCallback(private val back: Pair<NativeEvent, () -> Unit>) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = back.second.invoke()
}
