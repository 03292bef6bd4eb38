/*
 * Draws one connection entry as a horizontal row. From start to end it holds an icon, a column
 * with title, detail, last-success time and a progress bar, a state icon, a column with status
 * text and a retry button, and a chevron. A new entry shows the searching text and an accent add
 * icon. Callers then drive it through showChecking, showLastSuccess, markSaved and showHealth.
 * showHealth does nothing until markSaved has been called. While a check runs, showChecking shows
 * the progress bar and disables retry, and showHealth reverses that and sets the check icon and
 * the retry visibility.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.core.graphics.ColorUtils

import java.text.DateFormat
import java.util.Date

class ConnectionEntryView(
    context: Context,
    title: String,
    icon: Int,
    open: () -> Unit
) : LinearLayout(context) {
    /**
     * Exposes the title unchanged for callers that match against it.
     */
    val searchText: String = title
    private val ui = ConnectionFormUi(context)
    val detail = ui.text("", 12)
    val status = ui.text(context.getString(R.string.searching), 12).apply {
        maxLines = 2; maxWidth = ui.dp(128); gravity = Gravity.END
    }
    val lastSuccess = ui.text("", 11).apply {
        tag = "connection-last-success"; visibility = GONE; maxLines = 3
    }
    private val checking = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        tag = "connection-check-progress"; isIndeterminate = true; visibility = GONE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        indeterminateTintList = ColorStateList.valueOf(Palette.accent)
    }
    private val retry = Button(context).apply {
        tag = "connection-check-retry"; text = context.getString(R.string.connection_retry)
        // The base size of 12 is multiplied by Appearance.textScale of the stored textSize
        // setting. When the setting is unset, null is passed.
        isAllCaps = false; textSize = 12f * Appearance.textScale(context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getString("textSize", null))
        setTextColor(Palette.text); background = ConnectionFormUi(context).outline()
        stateListAnimator = null
        // The 48 and 8 are dp values converted with the display density, which gives a 48dp
        // minimum touch height.
        minimumHeight = (48 * resources.displayMetrics.density).toInt(); minimumWidth = 0; setPadding((8 * resources.displayMetrics.density).toInt(), 0, (8 * resources.displayMetrics.density).toInt(), 0); visibility = GONE
        // retryCheck is read at click time, so assigning it later still takes effect. When it is
        // null, the tap does nothing.
        setOnClickListener { retryCheck?.invoke() }
    }
    private val stateIcon = ImageView(context).apply {
        setImageResource(R.drawable.ic_connection_add)
        setColorFilter(Palette.accent)
    }
    /**
     * Gates showHealth, so health results are ignored for entries that have not been marked saved.
     */
    private var saved = false
    var retryCheck: (() -> Unit)? = null
    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ui.dp(80); setPadding(ui.dp(10), ui.dp(12), ui.dp(8), ui.dp(12)); isFocusable = true
        isClickable = true
        addView(ImageView(context).apply {
            setImageResource(icon)
            setColorFilter(Palette.text)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(ui.dp(26), ui.dp(26)).apply { marginEnd = ui.dp(16) })
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(ui.text(title, 15, Palette.text).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
            addView(detail.apply { setPadding(0, ui.dp(5), 0, 0) })
            addView(lastSuccess.apply { setPadding(0, ui.dp(4), 0, 0) })
            addView(checking, LayoutParams(-1, ui.dp(3)).apply { topMargin = ui.dp(8) })
        }, LayoutParams(0, -2, 1f))
        stateIcon.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(stateIcon, LayoutParams(ui.dp(18), ui.dp(18)).apply { marginStart = ui.dp(8) })
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            addView(status, LayoutParams(-2, -2))
            addView(retry, LayoutParams(-2, -2).apply { topMargin = ui.dp(6) })
        }, LayoutParams(-2, -2).apply { marginStart = ui.dp(8) })
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_chevron_right)
            setColorFilter(Palette.muted)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(ui.dp(16), ui.dp(16)).apply { marginStart = ui.dp(10) })
        setOnClickListener { open() }
    }
    /**
     * The state icon is hidden while a check runs. It stays hidden until showHealth reports Ok.
     */
    fun showChecking() {
        checking.visibility = VISIBLE
        retry.isEnabled = false
        stateIcon.visibility = GONE
        status.setText(R.string.health_checking)
        status.setTextColor(Palette.muted)
    }
    /**
     * A null time clears the text and hides the line. Otherwise the time, taken as epoch
     * milliseconds, is formatted as a short date and time in the default locale.
     */
    fun showLastSuccess(time: Long?) {
        lastSuccess.text = time?.let {
            context.getString(
                R.string.health_last_success,
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it))
            )
        } ?: ""
        lastSuccess.visibility = if (time == null) GONE else VISIBLE
    }
    /**
     * Switches the entry from the add look to a saved one. The ripple uses accent at alpha 30 over
     * a transparent content layer, and the white mask keeps the ripple within the view's bounds.
     */
    fun markSaved() {
        saved = true
        stateIcon.visibility = GONE
        background = RippleDrawable(ColorStateList.valueOf(ColorUtils.setAlphaComponent(Palette.accent, 30)), ColorDrawable(Color.TRANSPARENT), ColorDrawable(Color.WHITE))
    }
    fun showHealth(state: DiagnosticState) {
        if (!saved) return
        checking.visibility = GONE
        retry.isEnabled = true
        // Retry appears only when a retryCheck callback is set and the state is not Ok,
        // NetworkOnly or Cancelled. A Failed-like state with no callback therefore shows no
        // button.
        retry.visibility = if (retryCheck != null && state !in setOf(DiagnosticState.Ok, DiagnosticState.NetworkOnly, DiagnosticState.Cancelled)) VISIBLE else GONE
        stateIcon.setImageResource(R.drawable.ic_selection_check)
        stateIcon.setColorFilter(ConnectionHealthUi.color(state))
        stateIcon.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.TRANSPARENT); setStroke(ui.dp(1), ConnectionHealthUi.color(state)) }
        stateIcon.setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3))
        // The icon is configured for every state but shown only for Ok. In that case it is drawn
        // as a check inside a 1dp ring, both in the state's colour.
        stateIcon.visibility = if (state == DiagnosticState.Ok) VISIBLE else GONE
    }
}
