/*
 * Decides from screen width, height and smallest width in dp, plus whether the device is a TV,
 * whether to use a tablet layout, a navigation rail, a side activity column and a split workspace.
 * The Configuration extension only reads those values and passes them to the plain function.
 */
package com.fenberix.app

import android.content.res.Configuration

data class TabletLayoutPolicy(
    val tablet: Boolean,
    val navigationRail: Boolean,
    val activityWidthDp: Int,
    val splitWorkspace: Boolean = false,
    val historyColumns: Int = 1,
)

fun Configuration.tabletLayoutPolicy(): TabletLayoutPolicy =
    tabletLayoutPolicy(
        widthDp = screenWidthDp,
        heightDp = screenHeightDp,
        smallestWidthDp = smallestScreenWidthDp,
        television = (uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION,
    )

fun tabletLayoutPolicy(widthDp: Int, heightDp: Int, smallestWidthDp: Int, television: Boolean = false): TabletLayoutPolicy {
    val tablet = widthDp >= 600 && (television || smallestWidthDp >= 600)
    val rail = tablet && widthDp > heightDp
    /**
     * At 1280x800 dp the rail is on and 1280 / 4 = 320, which stays within 260..320; when the rail
     * is off or the width is under 1000 dp, the width is 0.
     */
    val activityWidth = if (rail && widthDp >= 1000) (widthDp / 4).coerceIn(260, 320) else 0
    val split = rail && !television && widthDp >= 1000
    return TabletLayoutPolicy(tablet, rail, activityWidth, split, if (split) 2 else 1)
}

fun effectiveCameraLayout(phone: String?, tablet: String?, largeScreen: Boolean): HomeCameraLayout =
    if (largeScreen) HomeCameraLayout.fromPreference(tablet ?: HomeCameraLayout.TwoColumns.preference)
    else HomeCameraLayout.fromPreference(phone)
