package com.fenberix.app

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes

/**
 * One line naming where a dashboard object comes from: the provider's mark, in its own colours,
 * then the source title.
 */
@SuppressLint("ViewConstructor")
internal class HaDashboardProviderBadge(
    context: Context,
    origin: HaDashboardOrigin,
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context, true)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        tag = "ha-dashboard-provider:${origin.kind}"
        addView(
            ImageView(context).apply {
                setImageResource(haDashboardProviderMark(origin.kind))
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LayoutParams(ui.dp(16), ui.dp(16)).apply { marginEnd = ui.dp(6) },
        )
        addView(
            ui.text(origin.title, 12).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT),
        )
    }
}

/**
 * The mark for an origin kind (commonOrigin's kinds, and the cloud provider keys); an unknown kind
 * gets the home icon.
 */
@DrawableRes
internal fun haDashboardProviderMark(kind: String): Int = when (kind) {
    "home-assistant" -> R.drawable.ic_source_home_assistant
    "bridge" -> R.drawable.ic_ha_provider_bridge
    "google-home" -> R.drawable.ic_ha_provider_google_home
    "legrand" -> R.drawable.ic_ha_provider_legrand
    "netatmo" -> R.drawable.ic_ha_provider_netatmo
    "home-connect" -> R.drawable.ic_ha_provider_home_connect
    else -> R.drawable.ic_home
}

/**
 * The title of the source an entity comes from, or null for an entity with no origin (or a blank
 * title), which then needs no provider text.
 */
internal fun haDashboardProviderTitle(entity: HaDashboardEntity): String? =
    entity.origin?.title?.takeIf { it.isNotBlank() }
