/*
 * Runs a demo talk panel as a bottom sheet: a status line, a horizontal meter and a single toggle
 * action. Toggling flips speaking, swaps the status text, and either starts a self-reposting
 * main-thread tick that drives the meter or sets the meter back to zero. Dismissing clears the
 * flag and any pending tick, so the loop never outlives the sheet.
 */
package com.fenberix.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class DemoTalkSheet(context: Context) :
    SelectionBottomSheet(context, context.getString(R.string.frigate_talk)) {
    private val handler = Handler(Looper.getMainLooper())
    private var speaking = false
    private var level = 0
    private val status = TextView(context).apply {
        setText(R.string.demo_talk_idle)
        setTextColor(Palette.text)
        textSize = 16f
    }
    private val meter = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100
        tag = "demo-talk-meter"
    }
    /**
     * Each run adds 37 to level modulo 100 and reposts after 160 ms, so the meter steps 0, 37, 74,
     * 11, 48.
     */
    private val tick = object : Runnable {
        override fun run() {
            // Returning without a repost ends the loop once speaking is off or the sheet is
            // hidden.
            if (!speaking || !isShowing) return
            level = (level + 37) % 100
            meter.progress = level
            handler.postDelayed(this, 160)
        }
    }

    override fun createSheetContent(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(24, 16, 24, 24)
        addView(status)
        addView(meter, LinearLayout.LayoutParams(-1, 24))
        addView(ConnectionFormUi(context).action(context.getString(R.string.demo_talk_action), true) {
            speaking = !speaking
            status.setText(if (speaking) R.string.demo_talk_active else R.string.demo_talk_idle)
            // The tick reposts itself on the sheet's handler, so it is cancelled and started there too.
            this@DemoTalkSheet.handler.removeCallbacks(tick)
            // level itself is not reset, so a restarted tick resumes from its last value.
            if (speaking) this@DemoTalkSheet.handler.post(tick) else meter.progress = 0
        }.apply { tag = "demo-talk-action" })
    }

    override fun dismiss() {
        speaking = false
        handler.removeCallbacks(tick)
        super.dismiss()
    }
}
