/*
 * Builds a vertical list of four navigation rows, one per connection category. Tapping a row
 * passes that category's key string to choose. Each row is tagged with the key so it can be found
 * later.
 */
package com.fenberix.app

import android.content.Context
import android.widget.LinearLayout

class ConnectionCategoryGrid(
    context: Context,
    choose: (String)->Unit
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context)
    init {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(12))
        // The list order is the order on screen. The first value of each triple is the key passed
        // to choose and used in the tag, so "ip" gives the tag "connection-add-ip".
        listOf(
            Triple("nvr", R.string.connections_nvr_short, R.drawable.ic_source_shinobi),
            Triple("ip", R.string.connections_ip_short, R.drawable.ic_videocam),
            Triple("onvif", R.string.connections_onvif_short, R.drawable.ic_source_onvif),
            Triple("bridge", R.string.connections_bridge, R.drawable.ic_source_home_assistant)
        ).forEach { (category, title, icon) ->
            val label = context.getString(title)
            val row = ui.navigation(label, icon) { choose(category) }
            row.tag = "connection-add-$category"
            // Each row fills the width and wraps its height.
            addView(row, LayoutParams(-1,-2))
        }
    }
}
