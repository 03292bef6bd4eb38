package com.fenberix.app

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

class RecentActivitySummaryScrollTo(private val view: View, private val summaryScroll: Ref.IntRef, private val page: LinearLayout) : Runnable {
    // Restores the saved summary scroll position on the page's scroll host, if there is one.
    override fun run() {
        val host: ScrollView? = MainActivity.recentActivitySummaryScrollHost(page)
        // summaryScroll is read at run time, so later saves still apply. The horizontal offset is
        // always 0.
        host?.scrollTo(0, summaryScroll.element)
    }
}
