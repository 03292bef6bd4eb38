package com.fenberix.app

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

fun tvMenuFocusColor(dark: Boolean) = if (dark) 0x40ffffff else 0x28000000

/**
 * D-pad support for screens built in code, active only in TV mode. install makes every action
 * focusable and marks it while focused; linkForm chains a form's actions so D-pad up and down walk
 * them in layout order. Both see only what is visible and enabled at the time, so callers run
 * them again after showing or hiding parts.
 *
 * An action is a text field, a clickable view, or a view tagged R.id.tv_remote_action. A clickable
 * group with no action inside is one action. A tagged view is always one action: it handles the
 * keys for the views inside it itself.
 */
internal object TvRemoteSupport {
    fun install(root: View) {
        if (!TelevisionMode.enabled(root.context)) return
        actions(root).forEach { view ->
            view.isFocusable = true
            // A foreground the view already has is kept. Ours shows only while focused.
            if (view.foreground == null) {
                view.foreground = StateListDrawable().apply {
                    addState(
                        intArrayOf(android.R.attr.state_focused),
                        ColorDrawable(tvMenuFocusColor(Palette.dark)),
                    )
                }
            }
        }
    }

    /**
     * The first action's up link and the last one's down link are cleared, so from the ends the
     * D-pad leaves the form by the usual focus search.
     */
    fun linkForm(root: View) {
        if (!TelevisionMode.enabled(root.context)) return
        val chain = actions(root)
        chain.forEach { if (it.id == View.NO_ID) it.id = View.generateViewId() }
        chain.forEachIndexed { index, view ->
            view.nextFocusUpId = chain.getOrNull(index - 1)?.id ?: View.NO_ID
            view.nextFocusDownId = chain.getOrNull(index + 1)?.id ?: View.NO_ID
        }
    }

    private fun actions(root: View): List<View> = mutableListOf<View>().also { collect(root, it) }

    private fun collect(view: View, result: MutableList<View>) {
        if (view.visibility != View.VISIBLE || !view.isEnabled) return
        if (view.getTag(R.id.tv_remote_action) == true || view is EditText) {
            result += view
            return
        }
        val before = result.size
        if (view is ViewGroup) for (index in 0 until view.childCount) collect(view.getChildAt(index), result)
        if (view.isClickable && result.size == before) result += view
    }
}
