/*
 * Enumerates background themes. Each entry ties a stored preference string and a title resource to
 * three ARGB colors for the background, card and surface layers. Light-mode colors come from
 * per-entry when-blocks. fromPreference maps a saved string back to an entry.
 */
package com.fenberix.app

enum class BackgroundStyle(
    val preference: String,
    val titleRes: Int,
    val background: Int,
    val card: Int,
    val surface: Int
) {
    /**
     * Colors are 0xAARRGGBB literals. Values above 0x7FFFFFFF are Long in Kotlin, so each needs
     * toInt(). The FF alpha makes each color opaque.
     */
    Automatic("automatic", R.string.background_auto, 0xFF09090A.toInt(), 0xFF17171C.toInt(), 0xFF22222A.toInt()),
    Oled("oled", R.string.background_oled, 0xFF000000.toInt(), 0xFF101012.toInt(), 0xFF202024.toInt()),
    Anthracite("anthracite", R.string.background_anthracite, 0xFF121214.toInt(), 0xFF202025.toInt(), 0xFF2C2C31.toInt()),
    Graphite("graphite", R.string.background_graphite, 0xFF24262A.toInt(), 0xFF303338.toInt(), 0xFF3B3F45.toInt()),
    Midnight("midnight", R.string.background_midnight, 0xFF0D1725.toInt(), 0xFF182638.toInt(), 0xFF26364B.toInt()),
    Forest("forest", R.string.background_forest, 0xFF101D18.toInt(), 0xFF1C2C24.toInt(), 0xFF2B3C32.toInt()),
    Plum("plum", R.string.background_plum, 0xFF1C1524.toInt(), 0xFF2A2032.toInt(), 0xFF35283F.toInt()),
    Sand("sand", R.string.background_sand, 0xFF211C17.toInt(), 0xFF30271F.toInt(), 0xFF3B3025.toInt());

    /** Light-mode counterparts of the dark colors. */
    val lightBackground: Int
        get() = when (this) {
            // Automatic and Oled share identical light colors in all three getters, so they differ
            // only in dark mode.
            Automatic -> 0xFFF5F6F8.toInt()
            Oled -> 0xFFF5F6F8.toInt()
            Anthracite -> 0xFFF0F1F3.toInt()
            Graphite -> 0xFFE9ECEF.toInt()
            Midnight -> 0xFFEDF3FB.toInt()
            Forest -> 0xFFEDF5EF.toInt()
            Plum -> 0xFFF4F0F7.toInt()
            Sand -> 0xFFF5F0E8.toInt()
        }

    /**
     * Pure white for Automatic, Oled and Anthracite; the remaining entries get a slight tint.
     */
    val lightCard: Int
        get() = when (this) {
            Automatic -> 0xFFFFFFFF.toInt()
            Oled -> 0xFFFFFFFF.toInt()
            Anthracite -> 0xFFFFFFFF.toInt()
            Graphite -> 0xFFF8F9FA.toInt()
            Midnight -> 0xFFF8FBFF.toInt()
            Forest -> 0xFFF9FCFA.toInt()
            Plum -> 0xFFFCFAFE.toInt()
            Sand -> 0xFFFFFCF7.toInt()
        }

    val lightSurface: Int
        get() = when (this) {
            Automatic -> 0xFFE5E7EC.toInt()
            Oled -> 0xFFE5E7EC.toInt()
            Anthracite -> 0xFFE1E3E6.toInt()
            Graphite -> 0xFFDCE1E5.toInt()
            Midnight -> 0xFFDCE7F5.toInt()
            Forest -> 0xFFDCEBE1.toInt()
            Plum -> 0xFFE9E2EF.toInt()
            Sand -> 0xFFEAE1D5.toInt()
        }

    companion object {
        /**
         * Null, or any string that matches no preference exactly, yields Automatic. The comparison
         * is case-sensitive, so "OLED" also falls back.
         */
        fun fromPreference(value: String?): BackgroundStyle =
            entries.firstOrNull { it.preference == value } ?: Automatic
    }
}
