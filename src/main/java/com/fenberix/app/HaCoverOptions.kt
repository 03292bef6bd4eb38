/*
 * Builds a vertical cover control panel for one entity id, with a state line, open, stop and close
 * buttons, and a 0–100 position slider with its label. The owner pushes fresh data through update,
 * which stores the entity and the stale and pending flags that dispatch reads later. Until the
 * first update, entity is null and every input is dropped. Each command reaches the send callback
 * only after dispatch rechecks those flags, valid() and the entity's acceptsCover.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.view.MotionEvent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

internal class HaCoverOptions(
    context: Context,
    private val id: String,
    private val valid: () -> Boolean,
    private val send: (HaDashboardEntity, HaCoverChange) -> Unit,
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context, true)
    private val state = ui.text("", 16, Palette.text).apply { tag = "ha-cover-state" }
    private val position = ui.text("", 14, Palette.text)
    /**
     * Insertion-ordered, so update visits the buttons in the same open, stop, close order in which
     * they were added.
     */
    private val buttons = linkedMapOf<HaCoverChange, Button>()
    val slider = SeekBar(context).apply {
        max = 100
        tag = "ha-cover-position"
        contentDescription = context.getString(R.string.ha_improve_position)
        progressTintList = ColorStateList.valueOf(Palette.accent)
        thumbTintList = ColorStateList.valueOf(Palette.accent)
    }
    private var entity: HaDashboardEntity? = null
    /**
     * Starts true, which matches the unavailable text shown before the first update.
     */
    private var stale = true
    private var pending = false
    private var dragging = false
    /**
     * Set when a gesture is aborted or a second finger lands, so releasing the thumb afterwards
     * sends no position.
     */
    private var cancelled = false

    init {
        orientation = VERTICAL
        setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(20))
        addView(state)
        listOf(
            "open_cover" to R.string.ha_improve_open,
            "stop_cover" to R.string.ha_improve_stop,
            "close_cover" to R.string.ha_improve_close,
        ).forEach { (action, label) ->
            val change = HaCoverChange(action)
            buttons[change] = ui.action(context.getString(label), false) { dispatch(change) }
                .apply { tag = "ha-cover-$action" }
            addView(buttons.getValue(change), LayoutParams(-1, ui.dp(48)))
        }
        addView(position)
        addView(slider, LayoutParams(-1, ui.dp(48)))
        // Returns false so the SeekBar still handles every touch; this listener only records
        // whether the gesture was cancelled.
        slider.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> cancelled = false
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> cancelled = true
            }
            false
        }
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) { dragging = true }
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                position.text = context.getString(R.string.ha_improve_position_value, progress)
                // Only user changes made outside a drag, such as key presses, send at once; a drag
                // only updates the label and sends one position on release.
                if (!dragging) dispatch(HaCoverChange("set_cover_position", progress))
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                dragging = false
                if (!cancelled) dispatch(HaCoverChange("set_cover_position", seekBar.progress))
            }
        })
    }

    private fun dispatch(change: HaCoverChange) {
        val current = entity ?: return
        // A pending action blocks every command except stop while the cover is opening or closing,
        // so a moving cover can still be halted; with state "opening" and pending true, stop_cover
        // passes but open_cover is dropped.
        if (valid() && !stale && (!pending || change.service == "stop_cover" && current.state in setOf("opening", "closing")) &&
            current.acceptsCover(change)
        ) send(current, change)
    }

    fun update(source: HaDashboardEntity?, staleEntity: Boolean, actionPending: Boolean) {
        // An entity with a different id counts as missing, which shows the unavailable text and
        // disables every control.
        val current = source?.takeIf { it.entityId == id }
        entity = current
        stale = staleEntity
        pending = actionPending
        state.text = if (staleEntity || current == null || !current.available) {
            context.getString(R.string.ha_dashboard_unavailable)
        } else when (current.state) {
            "open" -> context.getString(R.string.ha_opening_open)
            "closed" -> context.getString(R.string.ha_opening_closed)
            "opening" -> context.getString(R.string.ha_improve_opening)
            "closing" -> context.getString(R.string.ha_improve_closing)
            else -> current.state
        }
        // Uses the same test as dispatch, so a button looks enabled when its click would pass the
        // stored flags.
        buttons.forEach { (change, button) ->
            button.isEnabled = valid() && !staleEntity && (!actionPending ||
                change.service == "stop_cover" && current?.state in setOf("opening", "closing")) &&
                current != null && current.acceptsCover(change)
        }
        // Parsed as (features and 4) != 0 and also needs a non-null cover, so features 15 shows
        // the slider and features 3 hides it.
        val hasPosition = current?.cover?.let { it.features and 4 != 0 } != false &&
            current?.cover != null
        slider.visibility = if (hasPosition) VISIBLE else GONE
        position.visibility = slider.visibility
        // Unlike the buttons, the slider has no exception for stop, so any pending action disables
        // it; acceptsCover is asked about a position change to 50.
        slider.isEnabled = valid() && !staleEntity && !actionPending && current?.acceptsCover(
            HaCoverChange("set_cover_position", 50)
        ) == true
        // Skipped while dragging so incoming updates don't move the thumb or replace the label
        // under the finger; a null position leaves the thumb where it was and shows the unknown
        // text.
        if (!dragging) {
            current?.cover?.position?.let(slider::setProgress)
            position.text = current?.cover?.position?.let {
                context.getString(R.string.ha_improve_position_value, it)
            } ?: context.getString(R.string.ha_improve_position_unknown)
        }
    }
}
