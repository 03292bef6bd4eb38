/*
 * Maps a Locale to one of the codes in appLanguages by trying the full tag, then a rule for
 * Chinese, then the bare language, and returns the empty code when nothing matches.
 */
package com.fenberix.app

import java.util.Locale

/** Codes et libellés natifs des langues de l'application (code vide en tête). */
val appLanguages: List<Pair<String, String>> = listOf(
    "" to "",
    "fr" to "Français",
    "en" to "English",
    "de" to "Deutsch",
    "es" to "Español",
    "it" to "Italiano",
    "pt" to "Português",
    "nl" to "Nederlands",
    "pl" to "Polski",
    "ja" to "日本語",
    "ar" to "العربية",
    "zh-Hans" to "简体中文",
)

fun appLanguageCode(locale: Locale?): String {
    if (locale == null) return ""
    val tag = locale.toLanguageTag()
    if (appLanguages.any { it.first.equals(tag, ignoreCase = true) }) return tag
    if (locale.language == "zh") {
        val script = locale.script
        // Example: zh-CN has no script and a mainland region, so it gives zh-Hans, while zh-TW or
        // zh-Hant gives the empty code.
        return if (script == "Hans" || (script.isEmpty() && locale.country !in setOf("TW", "HK", "MO"))) {
            "zh-Hans"
        } else {
            ""
        }
    }
    val base = locale.language
    return if (appLanguages.any { it.first == base }) base else ""
}
