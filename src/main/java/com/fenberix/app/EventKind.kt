package com.fenberix.app

import androidx.annotation.StringRes

/** Event filter category. */
enum class EventKind(
    @StringRes val titleRes: Int,
    /** Comma-separated labels, `null` for all events. */
    val labels: String?,
) {
    /**
     * Null rather than an empty string means no label restriction.
     */
    Any(R.string.filter_all, null),
    Person(R.string.person, "person"),
    Vehicle(R.string.vehicle, "car,vehicle,truck,bus,motorcycle,bicycle"),
    Animal(R.string.animal, "dog,cat,bird,horse,sheep,cow,bear,animal"),
}
