/*
 * Matches a picker name against a query while ignoring case and accents, so every space-separated
 * query word must appear somewhere in the name.
 */
package com.fenberix.app

import java.text.Normalizer
import java.util.Locale

private val pickerSearchMarks = "\\p{M}+".toRegex()
private val pickerSearchSpaces = "[\\s\\p{Z}]+".toRegex()

private fun pickerSearchText(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(pickerSearchMarks, "")
        .lowercase(Locale.ROOT)

fun cameraPickerMatchesSearch(name: String, query: String): Boolean {
    val searchableName = pickerSearchText(name)
    val searchParts = pickerSearchText(query)
        .split(pickerSearchSpaces)
        .filter(String::isNotEmpty)
    // A blank query has no parts and matches every name, and "door cafe" matches "Café Door".
    return searchParts.all(searchableName::contains)
}
