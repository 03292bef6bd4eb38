/*
 * Builds the shared screen frame for Frigate media pages, with a header, a back row with the
 * title, a scrolling content column, and an optional bottom navigation bar. Everything is built in
 * the constructor. Callers fill body, usually through section, group and row, and then call
 * install() to show root. Navigation taps end the activity with RESULT_OK and a
 * "frigate-media-destination" extra naming the target, which the calling screen reads.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class FrigateMediaUi(
    private val activity: AppCompatActivity,
    title: String,
    showNavigation: Boolean = true,
) {
    /**
     * Shared helper for dp conversion, text views and press feedback used by the builder methods
     * below.
     */
    private val ui = ConnectionFormUi(activity)
    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Palette.background)
    }
    /**
     * Content column that callers fill; the layout listener on its canvas caps its width.
     */
    val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(8), 0, dp(20))
    }

    init {
        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(
            BrandWordmarkView(activity, 140).apply {
                tag = "frigate-media-brand"
            },
            LinearLayout.LayoutParams(dp(140), dp(30)),
        )
        header.addView(Space(activity), LinearLayout.LayoutParams(0, 1, 1f))
        // Preferences and TV mode are read once, so later changes to shortcut placement only apply
        // when the screen is built again.
        val preferences = activity.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
        val isTelevision = TelevisionMode.enabled(activity)
        // The true flag is paired with the chat shortcut here and false with the notifications
        // shortcut below; each appears only when navigation is shown and its placement is Header.
        if (showNavigation &&
            headerShortcutPlacement(preferences, true, isTelevision) == HeaderShortcutPlacement.Header
        ) {
            header.addView(
                iconButton(R.drawable.ic_chat_header, activity.getString(R.string.ai_chat)) {
                    navigate("chat")
                },
                LinearLayout.LayoutParams(dp(44), dp(48)),
            )
        }
        if (showNavigation &&
            headerShortcutPlacement(preferences, false, isTelevision) == HeaderShortcutPlacement.Header
        ) {
            header.addView(
                iconButton(R.drawable.ic_bell_header, activity.getString(R.string.notifications)) {
                    navigate("alerts")
                },
                LinearLayout.LayoutParams(dp(44), dp(48)),
            )
        }
        root.addView(header, LinearLayout.LayoutParams(-1, dp(52)))

        val backRow = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        backRow.addView(
            iconButton(R.drawable.ic_arrow_back, activity.getString(R.string.onvif_back)) {
                // Back sets no result, so the caller gets the activity's default result instead of
                // a destination.
                activity.finish()
            },
            LinearLayout.LayoutParams(dp(40), dp(48)),
        )
        backRow.addView(
            ui.text(title, 20, Palette.text),
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) },
        )
        root.addView(backRow, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })

        val bodyCanvas = FrameLayout(activity).apply {
            addView(body, FrameLayout.LayoutParams(-1, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
            // Caps the body at 640dp and centers it. For example, a 2400px canvas at density 2
            // gives min(2400, 1280) = 1280px, while a 1080px phone keeps 1080px.
            addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
                val width = minOf(right - left, dp(640))
                // The equality check stops the update from running again on every layout pass,
                // since each update triggers another layout.
                if (width > 0 && body.layoutParams.width != width) {
                    (body.layoutParams as FrameLayout.LayoutParams).width = width
                    // Reassigning the same params object requests a new layout, so the changed
                    // width takes effect.
                    body.layoutParams = body.layoutParams
                }
            }
        }
        root.addView(
            ScrollView(activity).apply {
                // The canvas stays only as tall as its content instead of stretching to fill the
                // scroll view.
                isFillViewport = false
                isVerticalScrollBarEnabled = false
                addView(bodyCanvas)
            },
            LinearLayout.LayoutParams(-1, 0, 1f),
        )
        // The bottom bar is left out in TV mode even when navigation is enabled.
        if (showNavigation && !isTelevision) {
            val bar = LinearLayout(activity).apply {
                gravity = Gravity.CENTER
                setBackgroundColor(Palette.black)
            }
            listOf(
                Triple("home", R.drawable.ic_home, R.string.home),
                Triple("cameras", R.drawable.ic_videocam, R.string.cameras),
                Triple("grid", R.drawable.ic_grid, R.string.grid_tab),
                Triple("events", R.drawable.ic_image, R.string.events_tab),
                Triple("settings", R.drawable.ic_settings, R.string.settings),
            ).forEach { (destination, icon, labelId) ->
                bar.addView(
                    iconButton(icon, activity.getString(labelId), destination == "settings") {
                        navigate(destination)
                    }.apply { tag = "media-navigation-$destination" },
                    LinearLayout.LayoutParams(0, dp(60), 1f),
                )
            }
            root.addView(bar, LinearLayout.LayoutParams(-1, dp(60)))
        }
        // Horizontal padding is 16dp plus the system-bar inset, and vertical padding is the inset
        // alone. The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                dp(16) + systemInsets.left,
                systemInsets.top,
                dp(16) + systemInsets.right,
                systemInsets.bottom,
            )
            insets
        }
    }

    /**
     * Destinations passed here are "chat", "alerts", "home", "cameras", "grid", "events" and
     * "settings". Finishing right after setResult returns this string to the caller.
     */
    private fun navigate(destination: String) {
        activity.setResult(
            Activity.RESULT_OK,
            Intent().putExtra("frigate-media-destination", destination),
        )
        activity.finish()
    }

    /**
     * The content view is set before insets are requested, so the insets listener runs on an
     * attached view tree.
     */
    fun install() {
        activity.setContentView(root)
        TvRemoteSupport.install(root)
        ViewCompat.requestApplyInsets(root)
    }

    fun dp(value: Int) = ui.dp(value)

    fun text(value: String, size: Int = 13, color: Int = Palette.muted) =
        ui.text(value, size, color)

    /**
     * Adds a small muted heading, by default to body, with extra top padding to separate it from
     * the group above.
     */
    fun section(title: String, parent: LinearLayout = body) {
        parent.addView(text(title, 12).apply { setPadding(dp(2), dp(18), 0, dp(7)) })
    }

    /**
     * Wraps rows in one rounded card with 1px dividers inset 16dp on each side between rows. Three
     * rows give two dividers and five children, and no divider comes before the first row.
     */
    fun group(vararg rows: View) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = shape(Palette.card)
        rows.forEachIndexed { index, row ->
            if (index > 0) {
                addView(
                    View(activity).apply { setBackgroundColor(Palette.divider) },
                    LinearLayout.LayoutParams(-1, 1).apply {
                        marginStart = dp(16)
                        marginEnd = dp(16)
                    },
                )
            }
            addView(row, LinearLayout.LayoutParams(-1, -2))
        }
    }

    /**
     * A row with detail text is 62dp tall at minimum, and one without is 54dp. The detail text is
     * tagged "row-value" so it can be found and updated later by tag. The chevron, focusability
     * and click handling are added only when click is non-null.
     */
    fun row(title: String, icon: Int, detail: String = "", click: (() -> Unit)? = null) =
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(if (detail.isEmpty()) 54 else 62)
            setPadding(dp(16), dp(10), dp(14), dp(10))
            addView(
                ImageView(activity).apply {
                    setImageResource(icon)
                    setColorFilter(Palette.text)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(14) },
            )
            addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(text(title, 14, Palette.text))
                    if (detail.isNotEmpty()) {
                        addView(
                            text(detail, 12).apply {
                                tag = "row-value"
                                setPadding(0, dp(3), 0, 0)
                            },
                        )
                    }
                },
                LinearLayout.LayoutParams(0, -2, 1f),
            )
            if (click != null) {
                addView(
                    ImageView(activity).apply {
                        setImageResource(R.drawable.ic_chevron_right)
                        setColorFilter(Palette.muted)
                    },
                    LinearLayout.LayoutParams(dp(16), dp(16)),
                )
                isClickable = true
                isFocusable = true
                // Press feedback is set as the foreground so it draws over the icon and text.
                foreground = ConnectionFormUi(activity).pressFeedback()
                setOnClickListener { click() }
            }
        }

    /**
     * Rounded card background whose corner radius comes from settingsMenuCornerRadiusDp converted
     * to pixels. The 1dp border is added only when stroke is true.
     */
    fun shape(color: Int, stroke: Boolean = false) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(settingsMenuCornerRadiusDp()).toFloat()
        if (stroke) setStroke(dp(1), Palette.border)
    }

    /**
     * Transparent icon button whose label serves as both the content description and the tooltip.
     * It is tinted with the accent color when selected and with the text color otherwise.
     */
    private fun iconButton(
        icon: Int,
        label: String,
        selected: Boolean = false,
        click: () -> Unit,
    ) = ImageButton(activity).apply {
        setImageResource(icon)
        setColorFilter(if (selected) Palette.accent else Palette.text)
        setBackgroundColor(Color.TRANSPARENT)
        setPadding(dp(11), dp(11), dp(11), dp(11))
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        contentDescription = label
        TooltipCompat.setTooltipText(this, label)
        setOnClickListener { click() }
    }
}
