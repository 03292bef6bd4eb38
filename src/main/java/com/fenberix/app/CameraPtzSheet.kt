/*
 * Shows a bottom sheet of pan-tilt-zoom controls for one camera and drives a CameraPtzDriver on a
 * single background thread. The first onStart runs discover off the main thread. Its result is
 * posted back to rebuild the rows as direction, zoom and preset buttons, or as a failure message
 * with a retry. Every button goes through act, which checks the closed and busy flags, the allowed
 * callback and the Pro gate before it sends one command at a time. Dismissing marks the sheet
 * closed, drops pending main-thread posts and shuts down the driver and the worker.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.widget.TooltipCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal open class CameraPtzSheet(
    context: Context,
    private val cameraName: String,
    private val client: CameraPtzDriver,
    private val allowed: () -> Boolean,
) : SelectionBottomSheet(context, "PTZ · $cameraName") {
    /**
     * A single thread means discovery and commands run in queue order and never run at the same
     * time against the driver.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var rows: LinearLayout
    /**
     * Main-thread flag that is set while a discover or command is outstanding. It blocks new
     * commands and retries until the posted result clears it.
     */
    private var busy = false
    private var started = false
    /**
     * Volatile because the worker reads it before sending a command, while dismiss writes it on
     * the main thread.
     */
    @Volatile private var closed = false
    private var confirmation: ConfirmationSheet? = null
    private var ptzState: CameraPtzState? = null

    override fun createSheetContent(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), 0, dp(20), dp(20))
        rows = this
    }

    override fun onStart() {
        super.onStart()
        // onStart can run again when the sheet is shown again, so discovery happens only once.
        if (!started) {
            started = true
            load()
        }
    }

    private fun load() {
        busy = true
        rows.removeAllViews()
        val form = ConnectionFormUi(context)
        rows.addView(form.text(context.getString(R.string.accessory_loading)))
        worker.execute {
            val result = runCatching { client.discover() }
            handler.post {
                // Results that arrive after dismiss are ignored, so no views of a closed sheet are
                // touched.
                if (closed) return@post
                busy = false
                ptzState = result.getOrNull()
                render(result.isFailure)
            }
        }
    }

    private fun render(failed: Boolean = false) {
        rows.removeAllViews()
        val form = ConnectionFormUi(context)
        if (failed) {
            rows.addView(form.text(context.getString(R.string.accessory_failed)))
            rows.addView(form.action(context.getString(R.string.retry), false) { if (!busy) load() })
            return
        }
        val state = ptzState
        if (state == null || !state.available) {
            rows.addView(form.text(context.getString(R.string.ptz_unavailable)))
            return
        }
        if (state.panTilt) {
            // All four direction buttons reuse the up arrow, rotated -90, 90 and 180 degrees for
            // left, right and down.
            rows.addView(LinearLayout(context).apply { gravity = Gravity.CENTER; addView(control("up", R.drawable.ic_arrow_up, R.string.ptz_up) { act { client.move("up") } }) })
            rows.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER
                addView(control("left", R.drawable.ic_arrow_up, R.string.ptz_left, -90f) { act { client.move("left") } })
                addView(control("stop", R.drawable.ic_stop, R.string.ptz_stop) { act { client.stop() } })
                addView(control("right", R.drawable.ic_arrow_up, R.string.ptz_right, 90f) { act { client.move("right") } })
            })
            rows.addView(LinearLayout(context).apply { gravity = Gravity.CENTER; addView(control("down", R.drawable.ic_arrow_up, R.string.ptz_down, 180f) { act { client.move("down") } }) })
        }
        if (state.zoom) {
            rows.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER
                addView(control("out", R.drawable.ic_zoom_out, R.string.ptz_zoom_out) { act { client.move("out") } })
                addView(control("in", R.drawable.ic_zoom_in, R.string.ptz_zoom_in) { act { client.move("in") } })
                // A zoom-only camera still gets a stop button, because the pan-tilt row that
                // normally carries it is absent.
                if (!state.panTilt) addView(control("stop", R.drawable.ic_stop, R.string.ptz_stop) { act { client.stop() } })
            })
        }
        state.presets.forEach { preset ->
            rows.addView(form.action(preset.name, false) {
                // Preset taps are checked before the confirmation is built, and act checks again
                // when the confirmed action runs, since state can change while the confirmation is
                // open.
                if (busy || closed || !allowed()) return@action
                if (!PremiumRuntime.requirePro(context)) return@action
                confirmation?.dismiss()
                confirmation = ConfirmationSheet(
                    context,
                    preset.name,
                    context.getString(R.string.ptz_preset_confirm, cameraName),
                ) { act { client.preset(preset.token) } }.also { it.show() }
            })
        }
    }

    private fun control(key: String, icon: Int, label: Int, angle: Float = 0f, action: () -> Unit): ImageButton =
        ImageButton(context).apply {
            tag = "ptz-$key"
            contentDescription = context.getString(label)
            TooltipCompat.setTooltipText(this, contentDescription)
            setImageResource(icon)
            setColorFilter(Palette.accent)
            setBackgroundColor(Color.TRANSPARENT)
            rotation = angle
            setPadding(dp(16), dp(16), dp(16), dp(16))
            layoutParams = LinearLayout.LayoutParams(dp(56), dp(56))
            setOnClickListener { action() }
        }

    private fun act(command: () -> Unit) {
        if (closed || busy || !allowed() || !PremiumRuntime.requirePro(context)) return
        busy = true
        worker.execute {
            val result = runCatching {
                // Checked again on the worker because the sheet may have closed, or permission
                // lapsed, between the tap and this task running. This early return still counts as
                // success.
                if (closed || !allowed() || !PremiumRuntime.pro()) return@runCatching
                command()
            }
            handler.post {
                if (closed) return@post
                busy = false
                // Only a thrown failure replaces the controls with the retry view. A successful
                // command leaves them as they are.
                if (result.isFailure) render(failed = true)
            }
        }
    }

    override fun dismiss() {
        // Set first so the worker and any post already queued see the sheet as closed.
        closed = true
        confirmation?.dismiss()
        handler.removeCallbacksAndMessages(null)
        client.close()
        // shutdownNow interrupts a command that is still running and discards queued ones, after
        // the driver has already been closed.
        worker.shutdownNow()
        super.dismiss()
    }
}
