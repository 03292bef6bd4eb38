package com.fenberix.app

import android.graphics.Color

/** Below this percentage the battery counts as low. */
internal const val haBatteryLowPercent=20

/** Below this percentage the low battery uses the stronger warning color. */
internal const val haBatterySeverePercent=10

/**
 * Null or 20 and above stays muted, 10 to 19 uses the milder warning color, and below 10 the
 * stronger one.
 */
internal fun haBatteryColor(percent: Int?)=when{
    percent==null||percent>=haBatteryLowPercent->Palette.muted
    percent<haBatterySeverePercent->if(Palette.dark) Color.rgb(255,107,122) else Color.rgb(183,28,28)
    else->if(Palette.dark) Color.rgb(255,183,77) else Color.rgb(141,78,0)
}
