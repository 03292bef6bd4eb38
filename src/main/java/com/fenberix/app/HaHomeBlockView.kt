package com.fenberix.app

import android.content.Context

/** 環境感測的 enum-like state 翻成在地化標籤;不認得時用原本的 value。 */
fun haHomeSensorValue(context: Context, e: HaDashboardEntity): String {
    // Matching ignores case. Unknown states fall back to the raw e.value.
    val tag = when (e.state.lowercase()) {
        "very_low" -> R.string.ha_home_status_very_low
        "low" -> R.string.ha_home_status_low
        "moderate" -> R.string.ha_home_status_moderate
        "high" -> R.string.ha_home_status_high
        "excellent" -> R.string.ha_home_status_excellent
        "good" -> R.string.ha_home_status_good
        "watch" -> R.string.ha_home_watch
        "poor" -> R.string.ha_home_status_poor
        else -> null
    }
    // The unit is added after one space only when it is non-empty, e.g. "12" and "ppm" give "12
    // ppm".
    return "${tag?.let { context.getString(it) } ?: e.value}${if (e.unit.isNotEmpty()) " ${e.unit}" else ""}"
}
