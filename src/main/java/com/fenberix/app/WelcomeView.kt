/*
 * Builds the first-run welcome screen in code as one vertical stack: recoloured logo art, a title,
 * a network search card, an equipment card with expandable groups, a transfer card, an optional
 * demo button and an explore link. Each tappable row reports a string key through choose. The key
 * is "network", "transfer", "demo" or "explore", or a source value such as "frigate" or "onvif"
 * taken from the expandable lists. Each equipment group is a header row followed by a hidden list.
 * Tapping the header toggles the list, turns its chevron and updates its spoken state. Sizes go
 * through dp, and colours come from Palette.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat

/** First-run screen that reports which setup path the user picks through [choose]. */
class WelcomeView(
    context: Context,
    private val choose: (String) -> Unit,
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        tag = "welcome-screen"
        setPadding(dp(20), dp(20), dp(20), dp(20))

        // Decorative eye symbol from the loading screen, hidden from accessibility.
        ImageView(context).apply {
            // The eye is rendered at 38 dp and recoloured pixel by pixel. Clearing imageTintList
            // keeps a tint from overriding those colours.
            setImageBitmap(themedArt(R.drawable.fenberix_loading_eye, 38, 38))
            imageTintList = null
            contentDescription = null
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            tag = "welcome-eye"
        }.also { addView(it, LayoutParams(dp(38), dp(38)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(10)
        }) }

        ImageView(context).apply {
            // Palette.dark picks between the two slogan drawables. Both go through the same accent
            // recolouring.
            setImageBitmap(themedArt(when {
                Palette.dark -> R.drawable.fenberix_slogan_dark
                else -> R.drawable.fenberix_slogan_light
            }, 218, 54))
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Fenberix · All cams to one view"
            tag = "welcome-wordmark"
        }.also { addView(it, LayoutParams(dp(218), dp(54)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(20)
        }) }
        text(context.getString(R.string.welcome_title), 22, Palette.text).apply {
            // Accessibility headings let screen readers jump between this title and the
            // connections section label.
            gravity = Gravity.CENTER; ViewCompat.setAccessibilityHeading(this, true)
        }.also(::addView)
        text(context.getString(R.string.welcome_intro), 14, Palette.muted).also {
            it.gravity = Gravity.CENTER; it.setPadding(0, dp(8), 0, dp(20)); addView(it)
        }

        card("welcome-search-card").apply {
            addView(row("network", context.getString(R.string.welcome_network), R.drawable.ic_search, context.getString(R.string.welcome_network_detail), accent = true) { choose("network") })
        }.also(::addView)

        text(context.getString(R.string.welcome_connections_section), 12, Palette.muted).apply {
            setPadding(dp(2), dp(18), 0, dp(8)); ViewCompat.setAccessibilityHeading(this, true)
        }.also(::addView)

        // Each Triple is the value sent to choose, the visible title and the icon. Each list
        // starts hidden and is shown only through its group header.
        val nvr = choices(context, "nvr", listOf(
            Triple("frigate", "Frigate", R.drawable.ic_source_frigate),
            Triple("shinobi", "Shinobi", CameraSource.Shinobi.icon),
            Triple("scrypted", "Scrypted", CameraSource.Scrypted.icon),
            Triple("reolink", "Reolink", R.drawable.ic_videocam),
            Triple("dahua", "Dahua", R.drawable.ic_source_shinobi),
        ))
        val camera = choices(context, "camera", listOf(
            Triple("ip", context.getString(R.string.ip_cameras), R.drawable.ic_videocam),
            Triple("onvif", "ONVIF", R.drawable.ic_source_onvif),
        ))
        val home = choices(context, "home", listOf(
            Triple("ha", "Home Assistant", R.drawable.ic_source_home_assistant),
            Triple("fenberix-bridge", "Fenberix Bridge", CameraSource.Bridge.icon),
        ))
        // Each group adds its header and then its list, so an expanded list opens directly under
        // its own header. One-dp dividers separate the groups.
        card("welcome-equipment-card").apply {
        group(this, "nvr", context, R.string.welcome_nvr, CameraSource.Shinobi.icon, nvr, R.string.welcome_nvr_detail)
        divider(this)
        group(this, "camera", context, R.string.welcome_camera, R.drawable.ic_videocam, camera, R.string.welcome_camera_detail)
        divider(this)
        group(this, "home", context, R.string.welcome_home, R.drawable.ic_source_home_assistant, home, R.string.welcome_home_detail)
        }.also(::addView)

        card("welcome-transfer-card").apply {
            addView(row("transfer", context.getString(R.string.welcome_transfer), R.drawable.ic_welcome_qr, context.getString(R.string.welcome_transfer_detail)) { choose("transfer") })
        }.also { addView(it, LayoutParams(-1, -2).apply { topMargin = dp(12) }) }

        // The button appears only when demoTitle returns a value. Its label comes from
        // R.string.welcome_demo, not from that value.
        if (PremiumRuntime.demoTitle(context) != null) {
            LinearLayout(context).apply {
                tag = "welcome-demo"; gravity = Gravity.CENTER; minimumHeight = dp(48)
                // The rounded white mask keeps the ripple inside the 8 dp corners. The visible
                // layer is a transparent fill with a 1 dp border.
                background = RippleDrawable(
                    ColorStateList.valueOf(touchColor()),
                    GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(Color.TRANSPARENT); setStroke(dp(1), Palette.border) },
                    GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(8).toFloat() },
                )
                isFocusable = true; isClickable = true; setOnClickListener { choose("demo") }
                ImageView(context).apply { setImageResource(R.drawable.ic_play_outline); setColorFilter(Palette.accent) }
                    .also { addView(it, LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(8) }) }
                addView(text(context.getString(R.string.welcome_demo), 14, Palette.text))
            }.also { addView(it, LayoutParams(-1, -2).apply { topMargin = dp(16) }) }
        }
        text(context.getString(R.string.welcome_explore), 13, Palette.muted).apply {
            tag = "welcome-explore"; gravity = Gravity.CENTER; minHeight = dp(44)
            // The underline, focusability and 44 dp minimum height make this text act as a
            // link-style button.
            paintFlags = paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
            isFocusable = true; isClickable = true; setOnClickListener { choose("explore") }
        }.also { addView(it, LayoutParams(-1, -2).apply { topMargin = dp(8) }) }
    }

    private fun choices(context: Context, key: String, items: List<Triple<String, String, Int>>) =
        LinearLayout(context).apply {
            orientation = VERTICAL; tag = "welcome-$key-options"; visibility = GONE
            // Choice rows use inset = true, which gives them a 20 dp start padding and muted
            // icons.
            items.forEach { (value, title, icon) -> addView(row(value, title, icon, inset = true) { choose(value) }) }
        }

    private fun group(parent: LinearLayout, key: String, context: Context, title: Int, icon: Int, body: LinearLayout, detail: Int) {
        // lateinit lets the click lambda refer to header before row has returned it. The lambda
        // only runs on a later tap, after the assignment.
        lateinit var header: LinearLayout
        header = row(key, context.getString(title), icon, context.getString(detail)) {
            // The visibility flips between VISIBLE and GONE. The chevron is then set from the new
            // state: 180 degrees when open, 0 when closed.
            body.visibility = if (body.visibility == VISIBLE) GONE else VISIBLE
            header.findViewWithTag<ImageView>("welcome-$key-chevron")
                .rotation = if (body.visibility == VISIBLE) 180f else 0f
            announceState(header, context, body)
            // Here this is the WelcomeView, not the header, so the whole screen is passed after
            // every toggle.
            TvRemoteSupport.install(this)
        }
        // Group headers replace the default right chevron with the expand icon, which the toggle
        // rotates.
        header.findViewWithTag<ImageView>("welcome-$key-chevron")
            .setImageResource(R.drawable.ic_connection_expand)
        // This first call describes the collapsed state before any tap.
        announceState(header, context, body)
        parent.addView(header); parent.addView(body)
    }

    private fun announceState(header: View, context: Context, body: LinearLayout) {
        ViewCompat.setStateDescription(header, context.getString(
            if (body.visibility == VISIBLE) R.string.connections_expanded else R.string.connections_collapsed
        ))
    }

    private fun card(key: String) = LinearLayout(context).apply {
        orientation = VERTICAL; tag = key; setPadding(dp(10), 0, dp(10), 0)
        background = GradientDrawable().apply { setColor(Palette.card); cornerRadius = dp(10).toFloat() }
        // Clipping to the outline keeps child row ripples inside the card's 10 dp rounded corners.
        clipToOutline = true
    }
    /**
     * Keeps the accent's RGB and sets its alpha to 0x22 (34 of 255). For example, accent
     * 0xFF3366CC gives 0x223366CC.
     */
    private fun touchColor() = (Palette.accent and 0xFFFFFF) or 0x22000000

    private fun row(
        key: String, title: String, icon: Int, detail: String = "", inset: Boolean = false,
        accent: Boolean = false, action: () -> Unit,
    ) = LinearLayout(context).apply {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; tag = "welcome-$key"
        // Rows with a detail line get 68 dp of height, and single-line rows get 48 dp.
        minimumHeight = dp(if (detail.isEmpty()) 48 else 68)
        setPadding(dp(if (inset) 20 else 4), dp(10), dp(2), dp(10))
        // The white ColorDrawable only serves as the ripple mask, bounding the ripple to the row.
        // The row itself stays transparent.
        background = RippleDrawable(ColorStateList.valueOf(touchColor()), ColorDrawable(Color.TRANSPARENT), ColorDrawable(Color.WHITE))
        isFocusable = true; isClickable = true; setOnClickListener { action() }
        ImageView(context).apply {
            // Tint order: accent rows use the accent, inset choice rows use the muted colour, and
            // all other rows use the text colour.
            setImageResource(icon); setColorFilter(if (accent) Palette.accent else if (inset) Palette.muted else Palette.text)
        }.also { addView(it, LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(14) }) }
        val labels = LinearLayout(context).apply { orientation = VERTICAL }
        labels.addView(text(title, 15, Palette.text))
        if (detail.isNotEmpty()) labels.addView(text(detail, 12, Palette.muted).apply { setPadding(0, dp(4), 0, 0) })
        // A zero width with weight 1 lets the labels fill the space between the icon and the
        // chevron.
        addView(labels, LayoutParams(0, -2, 1f))
        ImageView(context).apply {
            // This tag lets group find the chevron to swap its image and rotate it.
            tag = "welcome-$key-chevron"; setImageResource(R.drawable.ic_chevron_right); setColorFilter(Palette.muted)
        }.also { addView(it, LayoutParams(dp(18), dp(18)).apply { marginStart = dp(8) }) }
    }

    private fun divider(parent: LinearLayout) {
        parent.addView(View(context).apply { setBackgroundColor(Palette.divider) }, LayoutParams(-1, dp(1)))
    }

    private fun text(value: String, size: Int, color: Int) =
        TextView(context).apply { text = value; textSize = size.toFloat(); setTextColor(color) }

    private fun themedArt(resource: Int, width: Int, height: Int): Bitmap {
        // The bitmap size is converted through dp, so the art matches its view size in pixels.
        // getDrawable!! throws if the resource can't be loaded.
        val bitmap = Bitmap.createBitmap(dp(width), dp(height), Bitmap.Config.ARGB_8888)
        context.getDrawable(resource)!!.mutate().apply { setBounds(0, 0, bitmap.width, bitmap.height) }.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Each pixel is mapped through BrandPixels.withAccent with the current accent and written
        // back into the same bitmap.
        for (index in pixels.indices) pixels[index] = BrandPixels.withAccent(pixels[index], Palette.accent)
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return bitmap
    }
    /**
     * The result is truncated toward zero. At density 2.625, dp(38) is 99.75, which becomes 99 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
