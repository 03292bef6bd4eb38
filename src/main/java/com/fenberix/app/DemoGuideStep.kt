/*
 * Lists the demo guide steps in order, each with string resources for its card title, description
 * and action button. A nonzero number puts a numbered step label on the guide card; Welcome and
 * Complete keep zero and get a mode or done label instead.
 */
package com.fenberix.app

import androidx.annotation.StringRes

enum class DemoGuideStep(
    @param:StringRes val title: Int,
    @param:StringRes val description: Int,
    @param:StringRes val action: Int,
    val number: Int = 0,
) {
    Welcome(R.string.demo_guide_welcome, R.string.demo_guide_intro, R.string.demo_guide_start),
    Mosaic(R.string.demo_guide_mosaic, R.string.demo_guide_mosaic_text, R.string.demo_guide_events, 1),
    Gallery(R.string.demo_guide_gallery, R.string.demo_guide_gallery_text, R.string.demo_guide_open, 2),
    Reader(R.string.demo_guide_reader, R.string.demo_guide_reader_text, R.string.demo_guide_play, 3),
    Complete(R.string.demo_guide_complete, R.string.demo_guide_complete_text, R.string.demo_guide_continue),
}
