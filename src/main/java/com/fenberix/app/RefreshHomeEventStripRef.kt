/*
 * Calls MainActivity.eventStrip on every invocation and returns the View it builds.
 */
package com.fenberix.app

import android.view.View

class RefreshHomeEventStripRef(private val receiver: MainActivity) : kotlin.jvm.functions.Function0<View> {
    override fun invoke(): View {
        return receiver.eventStrip()
    }
}
