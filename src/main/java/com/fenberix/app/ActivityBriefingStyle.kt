/*
 * Maps each briefing style to a stored preference string and a title string resource, and turns a
 * stored preference back into a style.
 */
package com.fenberix.app

internal enum class ActivityBriefingStyle(
    val preference: String,
    val titleRes: Int,
) {
    Hidden("hidden", R.string.activity_style_hidden),
    Icon("icon", R.string.activity_style_icon),
    Bell("bell", R.string.activity_style_bell),
    Banner("banner", R.string.activity_style_banner),
    Floating("floating", R.string.activity_style_floating),
    ;

    companion object {
        // A legacy visibility flag set to false maps to Hidden; unknown values fall back to Floating.
        fun fromPreference(value: String?, legacyVisible: Boolean? = null): ActivityBriefingStyle =
            if (legacyVisible == false) {
                ActivityBriefingStyle.Hidden
            } else {
                // Matching is exact, so null or a differently cased value such as "Bell" falls
                // back to Floating; a legacy flag of true or null does not affect the lookup.
                ActivityBriefingStyle.entries.firstOrNull { it.preference == value }
                    ?: ActivityBriefingStyle.Floating
            }
    }
}
