/*
 * Groups free-text detection labels into five summary categories, each with a string resource for
 * its title.
 */
package com.fenberix.app

import androidx.annotation.StringRes
import java.util.Locale

enum class LocalEventCategory(@StringRes val titleRes: Int) {
    Person(R.string.person),
    Vehicle(R.string.vehicle),
    Animal(R.string.animal),
    Motion(R.string.motion),
    Other(R.string.local_summary_other);

    companion object {
        /**
         * Matching ignores surrounding whitespace and case, so " Dog " maps to Animal, and any
         * unlisted label such as "boat" maps to Other.
         */
        fun fromLabel(label: String): LocalEventCategory = when (label.trim().lowercase(Locale.ROOT)) {
            "person" -> Person
            "car", "truck", "bus", "motorcycle", "bicycle", "vehicle" -> Vehicle
            "cat", "dog", "bird", "horse", "sheep", "cow", "elephant", "bear", "zebra", "giraffe", "rabbit",
            "animal", "deer" -> Animal
            "motion", "movement" -> Motion
            else -> Other
        }
    }
}
