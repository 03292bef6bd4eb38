/*
 * Accepts ids shaped as googleHomeEntity builds them: one of four domains, google_home_, then 64
 * hex digits.
 */
@file:JvmName("GoogleHomeSelectionKt")

package com.fenberix.app

internal fun validGoogleHomeEntity(id: String) =
    id.matches(Regex("(light|switch|sensor|binary_sensor)\\.google_home_[0-9a-f]{64}"))
