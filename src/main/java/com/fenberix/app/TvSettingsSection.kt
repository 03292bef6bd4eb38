/*
 * One sidebar entry: lookup key, label, icon resource and the callback that opens it.
 */
package com.fenberix.app

data class TvSettingsSection(
    val key: String,
    val title: String,
    val icon: Int,
    val open: () -> Unit
)
