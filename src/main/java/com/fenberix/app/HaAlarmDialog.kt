/*
 * Runs alarm control through two bottom sheets. The public show lists the actions that allowsAlarm
 * permits, and tapping one opens confirm. confirm may ask for a code, then hands the action and
 * the code's characters to confirmed. Only one sheet exists at a time, because the private show
 * dismisses the previous one first. valid() is rechecked on every tap, and submitted stops a
 * second submission from the same instance.
 */
package com.fenberix.app

import android.content.Context
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout

internal class HaAlarmDialog(
    private val context: Context,
    private val entity: HaDashboardEntity,
    private val title: String,
    private val valid: () -> Boolean,
    private val confirmed: (HaAlarmAction, CharArray?) -> Unit
) {
    private var sheet: SelectionBottomSheet? = null
    /**
     * This is the code field of the confirm sheet. Its text is cleared whenever the sheet goes
     * away.
     */
    private var code: EditText? = null
    /**
     * Set once, on an accepted confirmation, and never reset.
     */
    private var submitted = false

    private fun body(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val pad = (20 * resources.displayMetrics.density).toInt()
        setPadding(pad, 0, pad, pad)
    }

    fun dismiss() {
        code?.text?.clear()
        code = null
        sheet?.dismiss()
        sheet = null
    }

    private fun show(heading: String, content: View) {
        dismiss()
        val owner = SelectionBottomSheet(context, heading, content)
        sheet = owner
        // The listener can fire after a newer sheet has replaced this one. The identity check
        // stops it from clearing the newer sheet's code field and reference.
        owner.setOnDismissListener {
            if (sheet === owner) {
                code?.text?.clear()
                code = null
                sheet = null
            }
        }
        owner.show()
        // FLAG_SECURE is applied to the window once it is shown, keeping the sheet out of
        // screenshots and screen recording.
        owner.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun show() {
        if (!valid()) return
        val ui = ConnectionFormUi(context, true)
        val body = body()
        // Shows the localized state label when haAlarmStateLabel knows the state, otherwise
        // entity.value.
        body.addView(ui.text(haAlarmStateLabel(entity.state)?.let(context::getString) ?: entity.value, 22, Palette.text))
        // Actions appear in enum declaration order. An empty list shows a read-only notice
        // instead.
        val allowed = HaAlarmAction.values().filter { entity.allowsAlarm(it) }
        if (allowed.isEmpty()) body.addView(ui.text(context.getString(R.string.ha_dashboard_readonly), 13))
        allowed.forEach { action ->
            val icon = when (action) {
                HaAlarmAction.Home -> R.drawable.ic_home
                HaAlarmAction.Night -> R.drawable.ic_ha_moon
                HaAlarmAction.Disarm -> R.drawable.ic_unlock_outline
                else -> R.drawable.ic_settings_lock
            }
            body.addView(ui.navigation(context.getString(action.label), icon) {
                // The checks run again at tap time, because the sheet may have been dismissed or
                // the entity may no longer be valid.
                if (valid() && !submitted && sheet?.isShowing == true) confirm(action)
            }.apply { tag = "ha-alarm-action:${action.service}" })
        }
        show(title, body)
    }

    private fun confirm(action: HaAlarmAction) {
        if (!valid() || !entity.allowsAlarm(action) || submitted) return
        val ui = ConnectionFormUi(context, true)
        val body = body()
        body.addView(ui.text(context.getString(R.string.ha_alarm_confirm_detail, context.getString(action.label), title), 16, Palette.text))
        // A code field appears only when the entity has alarm data and it needs a code for this
        // action.
        val pin = entity.alarm?.takeIf { it.needsCode(action) }?.let {
            ui.field(body, context.getString(R.string.ha_alarm_code), "", secret = true, key = "ha-alarm-code").apply {
                inputType = if (it.codeFormat == "number") InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                // The length is capped at 128 characters. State saving and autofill are turned
                // off, so the code is neither restored nor offered.
                filters = arrayOf(InputFilter.LengthFilter(128))
                isSaveEnabled = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
        }
        body.addView(ui.action(context.getString(R.string.ha_organizer_cancel), false) { dismiss() }.apply { tag = "ha-alarm-cancel" })
        body.addView(ui.action(context.getString(R.string.ha_alarm_confirm_button), true) {
            // Any stale condition closes the sheet instead of submitting.
            if (!valid() || submitted || sheet?.isShowing != true || !entity.allowsAlarm(action)) {
                dismiss()
                return@action
            }
            val value = pin?.text?.toString()
            // Missing alarm data counts as a rejected code, so the field shows an error and
            // nothing is sent.
            val accepted = entity.alarm?.acceptsCode(action, value) == true
            if (!accepted) {
                pin?.error = context.getString(R.string.ha_alarm_code_invalid)
                return@action
            }
            // The secret is copied to a CharArray and the field is cleared before the callback.
            // The secret is null when no code field was shown.
            submitted = true
            val secret = value?.toCharArray()
            pin?.text?.clear()
            dismiss()
            confirmed(action, secret)
        }.apply { tag = "ha-alarm-confirm" })
        show(context.getString(R.string.ha_alarm_confirm), body)
        // Assigned after show, because show calls dismiss, which resets code to null.
        code = pin
    }
}
