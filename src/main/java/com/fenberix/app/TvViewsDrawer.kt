/*
 * Shows a side drawer for picking a TV grid layout. Each TvGridLayout entry becomes a focusable
 * row with a drawn cell preview and its title, and the current layout gets a highlight and a check
 * mark. A click dismisses the dialog and then passes the layout to the choose callback, at most
 * once per dialog. show() docks the window to the top end edge, installs remote handling, focuses
 * the current row and slides the panel in unless reduced motion is set.
 */
package com.fenberix.app

import android.app.Dialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.graphics.ColorUtils

/** Drawer panel colour: the surface colour blended 60% toward the background. */
fun tvDrawerBackgroundColor(): Int =
    ColorUtils.blendARGB(Palette.surface, Palette.background, 0.6f)

/**
 * selected only decides which row is highlighted and focused; choose receives the row's layout
 * after the dialog has been dismissed.
 */
internal class TvViewsDrawer(
    context: Context,
    selected: TvGridLayout,
    private val choose: (TvGridLayout) -> Unit,
) : Dialog(context) {
    // Root content view; show() also slides this view in from its own width.
    private val panel = LinearLayout(context).apply {
        tag = "tv-views-panel"
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(20), dp(20), dp(20))
        setBackgroundColor(tvDrawerBackgroundColor())
    }
    private var selectedRow: View? = null
    // Set on the first row click and never cleared, so repeated clicks while dismissing cannot
    // call choose twice.
    private var chosen = false

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCanceledOnTouchOutside(true)
        panel.addView(TextView(context).apply {
            text = context.getString(R.string.tv_views_title)
            textSize = 22f
            setTextColor(Palette.text)
            includeFontPadding = false
        }, LinearLayout.LayoutParams(-1, dp(42)))
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            addView(rows, FrameLayout.LayoutParams(-1, -2))
        }
        // Zero height with weight 1 makes the scroll area take all height left under the 42dp
        // title.
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        TvGridLayout.entries.forEach { layout ->
            val isSelected = layout == selected
            val row = LinearLayout(context).apply {
                tag = "tv-grid-choice:${layout.preference}"
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                this.isSelected = isSelected
                contentDescription = context.getString(layout.titleRes)
                setPadding(dp(14), 0, dp(14), 0)
                background = GradientDrawable().apply {
                    cornerRadius = dp(6).toFloat()
                    // Only the selected row gets a filled background; the others stay transparent.
                    setColor(if (isSelected) tvMenuFocusColor(Palette.dark) else Color.TRANSPARENT)
                }
            }
            // Small preview of the grid: one filled block per cell.
            row.addView(object : View(context) {
                private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                override fun onDraw(canvas: Canvas) {
                    paint.color = Palette.text
                    // Gap is a fifth of one column's share, and the same gap is used between rows.
                    // With width 60px and 3 columns: gap 4, cell width (60 - 8) / 3 ≈ 17.3, so
                    // three cells plus two gaps fill exactly 60px.
                    val gap = width.toFloat() / (layout.columns * 5)
                    val size = (width - gap * (layout.columns - 1)) / layout.columns
                    val block = (height - gap * (layout.rows - 1)) / layout.rows
                    for (row in 0 until layout.rows) {
                        for (column in 0 until layout.columns) {
                            val x = column * (size + gap)
                            val y = row * (block + gap)
                            canvas.drawRect(x, y, x + size, y + block, paint)
                        }
                    }
                }
            }, LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(20) })
            row.addView(TextView(context).apply {
                text = context.getString(layout.titleRes)
                textSize = 16f
                setTextColor(Palette.text)
                includeFontPadding = false
            }, LinearLayout.LayoutParams(0, -2, 1f))
            if (isSelected) {
                row.addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_selection_check)
                    setColorFilter(Palette.accent)
                }, LinearLayout.LayoutParams(dp(22), dp(22)))
                // Kept for show(), which moves focus here; if no entry equals selected, it stays
                // null and no row is focused.
                selectedRow = row
            }
            row.setOnClickListener {
                if (!chosen) {
                    chosen = true
                    // Dismiss runs before the callback, so choose sees the drawer already closing.
                    dismiss()
                    choose(layout)
                }
            }
            rows.addView(row, LinearLayout.LayoutParams(-1, dp(48)).apply { bottomMargin = dp(4) })
        }
        setContentView(panel)
    }

    // Truncates toward zero: 20dp at density 2.625 gives 52.5, stored as 52.
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    override fun show() {
        super.show()
        val dm = context.resources.displayMetrics
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.END or Gravity.TOP)
            // Height -1 fills the screen. Width is the smaller of 360dp and 45% of the screen: at
            // 1920px and density 2 that is min(720, 864) = 720px.
            setLayout(minOf(dp(360), (dm.widthPixels * 0.45f).toInt()), -1)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.35f)
            // Turns off the window's own enter animation; the panel slide below takes its place.
            attributes = attributes.apply { windowAnimations = 0 }
        }
        TvRemoteSupport.install(window!!.decorView)
        // Posted so the panel has been laid out and width is real. Starting translationX at that
        // width puts the panel just past the end edge before it slides to 0 over 200 ms.
        panel.post {
            selectedRow?.requestFocus()
            // Reads reducedMotion from the fenberix-settings preferences, defaulting to false, so
            // the slide runs unless it is turned on.
            val reduceMotion = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
                .getBoolean("reducedMotion", false)
            if (!reduceMotion) {
                panel.translationX = panel.width.toFloat()
                panel.animate().translationX(0f).setDuration(200).start()
            }
        }
    }
}
