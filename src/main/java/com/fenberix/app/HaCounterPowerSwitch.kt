package com.fenberix.app

import android.content.Context
import androidx.appcompat.widget.SwitchCompat

class HaCounterPowerSwitch(context: Context) : androidx.appcompat.widget.SwitchCompat(context) {
var restoringConfirmedState = false
    private set
var confirmedState: (() -> Boolean)? = null

            override fun setChecked(checked: Boolean) {
super.setChecked(checked)
// During construction confirmedState is still null, so plain SwitchCompat behaviour applies.
val confirmed = confirmedState ?: return
// Stops reentrant setChecked calls from listeners from looping.
if (restoringConfirmedState) return
// Snap back to the confirmed state so the switch never shows an unconfirmed value.
restoringConfirmedState = true
try {
super.setChecked(confirmed())
// The thumb jumps straight back instead of animating.
jumpDrawablesToCurrentState()
} finally {
restoringConfirmedState = false
}
}
}
