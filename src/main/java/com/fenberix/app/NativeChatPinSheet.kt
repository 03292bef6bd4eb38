package com.fenberix.app

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The chat's pinned answers: each with the question it answered (folded until opened), its text
 * (cut to four lines until expanded), Copy and Remove. Every action first asks valid(), so a sheet
 * whose chat was replaced or closed does nothing; the list is read again after a removal.
 */
internal class NativeChatPinSheet(
    context: Context,
    private val valid: () -> Boolean,
    private val pins: () -> List<NativeChatPin>,
    private val copy: (NativeChatPin) -> Boolean,
    private val remove: (NativeChatPin) -> Boolean,
) : SelectionBottomSheet(context, context.getString(R.string.chat_pins_title)) {
    private val ui = ConnectionFormUi(context)
    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; tag = "chat-pins" }

    override fun createSheetContent(): View = list.apply {
        setPadding(dp(20), dp(4), dp(20), dp(8))
        render()
    }

    override fun createSheetFooter(): View = ui.action(context.getString(R.string.chat_pins_return), false) { dismiss() }

    private fun render() {
        list.removeAllViews()
        val current = if (valid()) pins() else emptyList()
        if (current.isEmpty()) list.addView(ui.text(context.getString(R.string.chat_pins_empty), 14, Palette.muted).apply { tag = "chat-pins-empty" })
        current.forEach { pin -> list.addView(row(pin)) }
    }

    private fun row(pin: NativeChatPin): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        tag = "chat-pin:${pin.id}"
        background = ui.outline()
        setPadding(dp(12), dp(10), dp(12), dp(10))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }
        val question = pin.question
        if (question == null) {
            addView(ui.text(context.getString(R.string.chat_pin_question_unavailable), 12, Palette.muted))
        } else {
            val text = ui.text(question, 13, Palette.text).apply { visibility = View.GONE; tag = "chat-pin-question" }
            addView(toggle(R.string.chat_pin_question_expand, R.string.chat_pin_question_collapse) { open -> text.visibility = if (open) View.VISIBLE else View.GONE })
            addView(text)
        }
        val answer = ui.text(pin.text, 14, Palette.text).apply { maxLines = 4; tag = "chat-pin-text" }
        addView(answer)
        addView(toggle(R.string.chat_pin_expand, R.string.chat_pin_collapse) { open -> answer.maxLines = if (open) Int.MAX_VALUE else 4 })
        addView(LinearLayout(context).apply {
            addView(ui.action(context.getString(R.string.chat_copy_response), false) { if (valid()) copy(pin) }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(ui.action(context.getString(R.string.chat_pin_remove), false) { if (valid() && remove(pin)) render() }.apply { tag = "chat-pin-remove" },
                LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
        })
    }

    private fun toggle(open: Int, close: Int, change: (Boolean) -> Unit): TextView {
        var opened = false
        return ui.text(context.getString(open), 12, Palette.accent).apply {
            setPadding(0, dp(6), 0, dp(6))
            setOnClickListener {
                opened = !opened
                text = context.getString(if (opened) close else open)
                change(opened)
            }
        }
    }
}
