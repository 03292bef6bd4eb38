/*
 * Builds the options panel for one light entity: a power button plus sliders for brightness, hue
 * and saturation, and color temperature, each added only when the light reports that capability.
 * Slider moves write the pending brightness, rgb or kelvin field, build a HaLightChange from all
 * three and offer it to a HaLiveLightSession, which schedules work on the main-looper Handler and
 * is flushed when a finger lifts. A power tap blocks all input until the send callback returns
 * and, on success, until updateState delivers a state snapshot, which then moves the sliders to
 * the reported values. renderPower recomputes the button and slider state after every flag change,
 * and detaching from the window closes the session.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.ViewCompat
import kotlin.math.roundToInt

internal class HaLightOptions(
    context: Context,
    entity: HaDashboardEntity,
    private val scopeValid: () -> Boolean,
    send: (HaLightChange, (HaLightResult) -> Unit) -> Unit,
    failed: () -> Unit
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context, true)
    /**
     * Throws if the entity carries no light state, so this panel must only be built for lights.
     */
    private val state = requireNotNull(entity.light)
    val entityId = entity.entityId
    val powerButton = ImageButton(context).apply {
        tag = "ha-light-power"
        setImageResource(R.drawable.ic_ha_power)
        setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
        layoutParams = LayoutParams(ui.dp(48), ui.dp(48))
        isFocusable = true
    }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the single pending runnable so cancel can remove it.
     */
    private var timer: Runnable? = null
    private var latest: HaDashboardEntity? = entity
    /**
     * Set when the last updateState reported a failure; it disables the button and every slider.
     */
    private var stale = false
    /**
     * True from a power offer until its send callback returns a non-Busy result.
     */
    private var powerSending = false
    /**
     * True after a successful power send until the next good snapshot arrives.
     */
    private var awaitingPowerSnapshot = false
    /**
     * Treats the light as on before the state confirms it, so the button offers "off".
     */
    private var anticipatingOn = false
    /**
     * Pending settings; null means the value is left out of the next change.
     */
    private var brightness: Int? = null
    private var rgb: List<Int>? = null
    private var kelvin: Int? = null
    /**
     * Set only when the light supports color; moves hue, saturation and the preview to an
     * externally reported color.
     */
    private var bindColor: ((List<Int>) -> Unit)? = null
    private val sliders = mutableListOf<SeekBar>()
    /**
     * Setters keyed by slider key that move a slider and its label without firing its change
     * callback.
     */
    private val bindings = mutableMapOf<String, (Int) -> Unit>()
    internal val session = HaLiveLightSession(
        object : HaLightScheduler {
            override fun now() = SystemClock.uptimeMillis()
            override fun post(delay: Long, task: () -> Unit) {
                // Cancelling first keeps at most one task pending, so a new post drops the earlier
                // one.
                cancel()
                val runnable = Runnable {
                    // Cleared before the task runs so the task can post again without being
                    // removed.
                    timer = null
                    task()
                }
                handler.postDelayed(runnable, delay)
                timer = runnable
            }

            override fun cancel() {
                timer?.let(handler::removeCallbacks)
                timer = null
            }
        },
        {
            scopeValid()
        },
        { change, done ->
            send(change) { result ->
                if (change.enabled != null && result != HaLightResult.Busy) {
                    powerSending = false
                    // Only a success waits for a snapshot; a failure re-enables the button at
                    // once.
                    awaitingPowerSnapshot = result == HaLightResult.Success
                    renderPower()
                }
                done(result)
            }
        },
        failed
    )

    init {
        orientation = VERTICAL
        tag = "ha-light-options"
        setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(12))
        addView(ui.text(context.getString(R.string.ha_light_live_hint)))
        powerButton.setOnClickListener {
            val current = latest
            if (powerSending || awaitingPowerSnapshot || stale ||
                current == null || !current.canPower || !scopeValid()) return@setOnClickListener
            // State "off" with anticipatingOn false gives true (turn on); state "off" after a
            // slider change sets anticipatingOn, so the result is false and the tap turns the
            // light off.
            val desired = current?.state != "on" && !anticipatingOn
            powerSending = true
            anticipatingOn = desired
            // Pending values are cleared so a later slider change does not resend settings from
            // before the toggle.
            brightness = null
            rgb = null
            kelvin = null
            renderPower()
            session.offer(HaLightChange(enabled = desired))
        }
        if (state.canBrightness) {
            slider(context.getString(R.string.ha_light_brightness), "brightness", 1, 100,
                          (state.brightness ?: 100).coerceAtLeast(1), " %") {
                brightness = it
                changed(entity)
            }
        }
        if (state.canColor) {
            val hsv = FloatArray(3)
            // Without a reported color the sliders start from white, which is hue 0 and saturation
            // 0.
            val initialRgb = state.rgb ?: listOf(255, 255, 255)
            Color.colorToHSV(Color.rgb(initialRgb[0], initialRgb[1], initialRgb[2]), hsv)
            val preview = View(context).apply {
                background = GradientDrawable().apply {
                    setColor(Color.rgb(initialRgb[0], initialRgb[1], initialRgb[2]))
                    cornerRadius = ui.dp(8).toFloat()
                }
                contentDescription = context.getString(R.string.ha_light_color)
            }
            addView(preview, LayoutParams(-1, ui.dp(24)).apply {
                topMargin = ui.dp(12)
                bottomMargin = ui.dp(6)
            })
            // Writes into the same hsv array the sliders use, so later slider moves start from the
            // external color.
            bindColor = { externalRgb: List<Int> ->
                val external = Color.rgb(externalRgb[0], externalRgb[1],
                                                 externalRgb[2])
                Color.colorToHSV(external, hsv)
                bindings["hue"]?.invoke(hsv[0].roundToInt())
                bindings["saturation"]?.invoke((hsv[1] * 100).roundToInt())
                preview.background = GradientDrawable().apply {
                    setColor(external)
                    cornerRadius = ui.dp(8).toFloat()
                }
            }
            slider(context.getString(R.string.ha_light_color), "hue", 0, 359, hsv[0].roundToInt().coerceIn(0, 359),
                          "°") {
                hsv[0] = it.toFloat()
                colorChanged(hsv, preview, entity)
            }
            slider(context.getString(R.string.ha_light_saturation), "saturation", 0, 100, (hsv[1] * 100).roundToInt(),
                          " %") {
                hsv[1] = it / 100f
                colorChanged(hsv, preview, entity)
            }
        }
        if (state.canTemperature) {
            // The bounds are force-unwrapped, so a light claiming temperature support without both
            // bounds throws here; with no current value the slider starts at the midpoint, e.g.
            // 2000 and 6500 give 4250.
            slider(context.getString(R.string.ha_light_temperature), "kelvin", state.minKelvin!!, state.maxKelvin!!,
                          state.kelvin ?: ((state.minKelvin!! + state.maxKelvin!!) / 2), " K") {
                kelvin = it
                // Clearing rgb keeps a change from carrying both a color and a temperature;
                // colorChanged clears kelvin the same way.
                rgb = null
                changed(entity)
            }
        }
        if (state.canColor && state.canTemperature) {
            addView(ui.text(context.getString(R.string.ha_light_last_color)))
        }
        renderPower()
    }

    fun close() = session.close()

    /**
     * A failed update marks the panel stale; only a successful snapshot can clear the anticipation
     * and power-wait flags.
     */
    fun updateState(value: HaDashboardEntity?, failed: Boolean, stateSnapshot: Boolean = false) {
        latest = value
        stale = failed
        if (stateSnapshot && !failed) {
            // Anticipation ends once the session has no pending settings, so the reported state
            // decides the button again.
            if (!session.hasSettingsWork) anticipatingOn = false
            // After a confirmed power toggle the sliders move to the light's reported values, once
            // per power send.
            if (!powerSending && awaitingPowerSnapshot) {
                value?.light?.let {
                    it.brightness?.let { brightness -> bindings["brightness"]?.invoke(brightness.coerceAtLeast(1)) }
                    it.rgb?.let { color -> bindColor?.invoke(color) }
                    it.kelvin?.let { temperature -> bindings["kelvin"]?.invoke(temperature) }
                }
                awaitingPowerSnapshot = false
            }
        }
        renderPower()
    }

    private fun renderPower() {
        val current = latest
        val on = current?.state == "on"
        val busy = powerSending || awaitingPowerSnapshot
        val enabled = !stale && current != null && current.canPower && scopeValid()
        // A power send in flight shows the wait text; an off light not anticipated on offers "on";
        // everything else offers "off".
        val action = context.getString(when {
            busy -> R.string.ha_light_power_wait
            !on && !anticipatingOn -> R.string.ha_light_power_on
            else -> R.string.ha_light_power_off
        })
        powerButton.isSelected = on
        powerButton.isEnabled = enabled && !busy
        powerButton.alpha = if (powerButton.isEnabled) 1f else 0.45f
        powerButton.contentDescription = "$action : ${latest?.name.orEmpty()}"
        TooltipCompat.setTooltipText(powerButton, action)
        ViewCompat.setStateDescription(
            powerButton,
            context.getString(if (stale || current?.available != true) R.string.ha_dashboard_unavailable
                else if (on) R.string.ha_dashboard_on else R.string.ha_dashboard_off)
        )
        powerButton.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (on) Palette.accent else Palette.surface)
        }
        powerButton.setColorFilter(if (on) Color.WHITE else Palette.text)
        sliders.forEach { it.isEnabled = enabled && !busy }
    }

    override fun onDetachedFromWindow() {
        close()
        super.onDetachedFromWindow()
    }

    private fun changed(entity: HaDashboardEntity) {
        val change = HaLightChange(brightness, rgb, kelvin)
        // Changes are dropped while power is in flight, while stale, or when the entity rejects
        // the combination.
        if (powerSending || awaitingPowerSnapshot || stale || !entity.acceptsLight(change)) return
        if (!anticipatingOn) {
            anticipatingOn = true
            renderPower()
        }
        session.offer(change)
    }

    private fun colorChanged(hsv: FloatArray, preview: View, entity: HaDashboardEntity) {
        // Brightness of the color is fixed at full value; hue 0 with saturation 100 gives rgb 255,
        // 0, 0.
        val selected = Color.HSVToColor(floatArrayOf(hsv[0], hsv[1], 1f))
        rgb = listOf(Color.red(selected), Color.green(selected), Color.blue(selected))
        kelvin = null
        preview.background = GradientDrawable().apply {
            setColor(selected)
            cornerRadius = ui.dp(8).toFloat()
        }
        changed(entity)
    }

    private fun slider(
        title: String,
        key: String,
        min: Int,
        max: Int,
        value: Int,
        suffix: String,
        change: (Int) -> Unit
    ) {
        val label = ui.text("$title · $value$suffix", 14, Palette.text)
        addView(label, LayoutParams(-1, -2).apply { topMargin = ui.dp(12) })
        // Set while the last touch event was a finger lift, so only a real release flushes the session.
        var releasing = false
        val bar = object : androidx.appcompat.widget.AppCompatSeekBar(context) {
            override fun onTouchEvent(event: MotionEvent): Boolean {
                releasing = event.actionMasked == MotionEvent.ACTION_UP
                return super.onTouchEvent(event)
            }
        }.apply {
            tag = "ha-light-$key"
            contentDescription = title
            // The bar always starts at 0, so its range is shifted: kelvin 2000 to 6500 gives max
            // 4500, and 3000 is progress 1000.
            this.max = max - min
            progress = value - min
            progressTintList = ColorStateList.valueOf(Palette.accent)
            thumbTintList = ColorStateList.valueOf(Palette.accent)
            setPadding(ui.dp(12), 0, ui.dp(12), 0)
            // The hue bar shows the color wheel as its track instead of the accent tint.
            if (key == "hue") {
                progressTintList = null
                progressDrawable = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(
                        Color.RED, Color.YELLOW, Color.GREEN,
                        Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED
                    )
                ).apply { cornerRadius = ui.dp(4).toFloat() }
            }
        }
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, value: Int, fromUser: Boolean) {
                // Programmatic moves from bindings arrive with fromUser false and so send nothing.
                if (fromUser) {
                    label.text = "$title · ${min + value}$suffix"
                    change(min + value)
                }
            }
            override fun onStartTrackingTouch(seek: SeekBar) = Unit
            override fun onStopTrackingTouch(seek: SeekBar) {
                // A tracking stop without a finger lift does not flush the session.
                if (releasing) session.flush()
            }
        })
        sliders += bar
        // Reported values outside the slider range are clamped before the bar and label move.
        bindings[key] = { newValue ->
            val bounded = newValue.coerceIn(min, max)
            bar.progress = bounded - min
            label.text = "$title · $bounded$suffix"
        }
        addView(bar, LayoutParams(-1, ui.dp(48)))
    }
}
