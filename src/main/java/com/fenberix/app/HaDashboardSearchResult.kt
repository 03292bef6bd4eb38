/*
 * Holds one search hit: page and module ids that identify it, display text, an optional origin and
 * a drawable icon.
 */
package com.fenberix.app

import androidx.annotation.DrawableRes

data class HaDashboardSearchResult(
    val pageId: String,
    val moduleId: String,
    val title: String,
    val room: String,
    val entityId: String,
    val origin: HaDashboardOrigin?,
    @param:DrawableRes val icon: Int,
)
