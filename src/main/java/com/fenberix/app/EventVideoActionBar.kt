package com.fenberix.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout

/**
 * The action buttons of an event video (save, share, export an excerpt...): one 48dp icon button
 * each, named for screen readers. By default they sit on a card; useCinemaStyle turns them into
 * bare icons for the title row of the event player (EventCinemaDetails).
 */
internal class EventVideoActionBar(context: Context, actions: List<Action>) : LinearLayout(context) {
    /** One button: its label (also its description), icon, view tag and action. */
    data class Action(val label: Int, val icon: Int, val tag: String, val run: () -> Unit)

    private val ui = ConnectionFormUi(context)
    private val buttons: List<ImageButton>

    init {
        tag = "event-video-actions"
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply {
            setColor(Palette.card)
            cornerRadius = ui.dp(12).toFloat()
        }
        buttons = actions.map { action ->
            ImageButton(context).apply {
                tag = action.tag
                contentDescription = context.getString(action.label)
                setImageResource(action.icon)
                setColorFilter(Palette.text)
                background = ui.pressFeedback(8)
                setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
                setOnClickListener { action.run() }
            }.also { addView(it, LayoutParams(ui.dp(48), ui.dp(48))) }
        }
    }

    /** Bare icons beside the event's title: no card, muted icons. */
    fun useCinemaStyle() {
        background = null
        buttons.forEach { it.setColorFilter(Palette.muted) }
    }
}
