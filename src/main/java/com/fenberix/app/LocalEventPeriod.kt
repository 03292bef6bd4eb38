/*
 * Lists the periods a local event summary can cover; each has the key it is stored under in
 * preferences and string resources for its label, title and overview.
 */
package com.fenberix.app

import androidx.annotation.StringRes

enum class LocalEventPeriod(
    val preference: String,
    @StringRes val labelRes: Int,
    @StringRes val titleRes: Int,
    @StringRes val overviewRes: Int
) {
    Today("today", R.string.local_summary_period_today, R.string.local_summary_title_today, R.string.local_summary_overview_today),
    Last24Hours("24h", R.string.local_summary_period_24h, R.string.local_summary_title, R.string.local_summary_overview),
    SinceConsultation("since", R.string.local_summary_period_since, R.string.local_summary_title_since, R.string.local_summary_overview_since);

    companion object {
        /**
         * A null or unknown stored value falls back to Last24Hours.
         */
        fun fromPreference(value: String?) = entries.firstOrNull { it.preference == value } ?: Last24Hours
    }
}
