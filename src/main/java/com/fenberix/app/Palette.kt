/*
 * Derives theme colours as ARGB ints from mutable settings, and every getter recomputes on each
 * read. Setting dark, oledBlack or backgroundStyle therefore changes the very next colour read,
 * and nothing is cached.
 */
package com.fenberix.app

// ── Theme-dependent palette ──
//
// The OLED flag only takes effect in dark mode.
object Palette {
    var dark: Boolean = true
    var accent: Int = 0xFFE60023.toInt()
    var oledBlack: Boolean = false
    var backgroundStyle: BackgroundStyle = BackgroundStyle.Automatic

    // Fixed independently of the selected accent.
    const val liveBlue: Int = 0xFF07B8FF.toInt()

    // Pure OLED black is an explicit dark-only request.
    private val trueBlack: Boolean get() = dark &&
        (oledBlack || backgroundStyle == BackgroundStyle.Oled)

    /**
     * For example, dark mode with oledBlack false but the Oled style still gives pure black, while
     * light mode always uses the style's lightBackground even when oledBlack is set.
     */
    val background: Int get() = when {
        trueBlack -> 0xFF000000.toInt()
        dark -> backgroundStyle.background
        else -> backgroundStyle.lightBackground
    }
    /**
     * Only Automatic gets a distinct alternate shade, and dark Automatic with true black falls
     * through to background, which is pure black.
     */
    val backgroundAlt: Int get() = when {
        dark && backgroundStyle == BackgroundStyle.Automatic && !trueBlack -> 0xFF151518.toInt()
        dark -> background
        backgroundStyle == BackgroundStyle.Automatic -> 0xFFF0F1F4.toInt()
        else -> backgroundStyle.lightBackground
    }
    /**
     * Dark Automatic stays pure black here even without OLED black, while other dark styles reuse
     * background.
     */
    val black: Int get() = when {
        dark && (trueBlack || backgroundStyle == BackgroundStyle.Automatic) -> 0xFF000000.toInt()
        dark -> background
        else -> backgroundStyle.lightCard
    }
    /**
     * When OLED black is forced on the Automatic style, card and surface take the Oled style's
     * colours instead of Automatic's.
     */
    val card: Int get() = if (dark) {
        if (trueBlack && backgroundStyle == BackgroundStyle.Automatic) BackgroundStyle.Oled.card else backgroundStyle.card
    } else backgroundStyle.lightCard
    val surface: Int get() = if (dark) {
        if (trueBlack && backgroundStyle == BackgroundStyle.Automatic) BackgroundStyle.Oled.surface else backgroundStyle.surface
    } else backgroundStyle.lightSurface
    val overlay: Int get() = if (dark) 0xCC050507.toInt() else 0xE6FFFFFF.toInt()
    val text: Int get() = if (dark) 0xFFF7F7F9.toInt() else 0xFF202127.toInt()
    /**
     * Dark Automatic uses a dimmer muted grey than the other dark styles.
     */
    val muted: Int get() = when {
        !dark -> 0xFF60636E.toInt()
        backgroundStyle == BackgroundStyle.Automatic -> 0xFF8D8D96.toInt()
        else -> 0xFFB0B3BE.toInt()
    }
    val border: Int get() = if (dark) 0xFF2C2C34.toInt() else 0xFFD7D9E0.toInt()
    val divider: Int get() = if (dark) 0x14FFFFFF else 0x18000000
    val tick: Int get() = if (dark) 0xFF585860.toInt() else 0xFF858995.toInt()
    val tickMinor: Int get() = if (dark) 0xFF303037.toInt() else 0xFFC9CDD5.toInt()
}
