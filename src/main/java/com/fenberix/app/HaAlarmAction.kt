/*
 * Lists the alarm commands. Each one pairs a service name, a numeric flag, the state string
 * expected afterwards and a display label.
 */
package com.fenberix.app

import androidx.annotation.StringRes

enum class HaAlarmAction(
    val service: String,
    val flag: Int,
    val expected: String,
    @StringRes val label: Int
) {
    Home("alarm_arm_home", 1, "armed_home", R.string.ha_alarm_home),
    Away("alarm_arm_away", 2, "armed_away", R.string.ha_alarm_away),
    Night("alarm_arm_night", 4, "armed_night", R.string.ha_alarm_night),
    Vacation("alarm_arm_vacation", 32, "armed_vacation", R.string.ha_alarm_vacation),
    Custom("alarm_arm_custom_bypass", 16, "armed_custom_bypass", R.string.ha_alarm_custom),
    Disarm("alarm_disarm", 0, "disarmed", R.string.ha_alarm_disarm)
}
