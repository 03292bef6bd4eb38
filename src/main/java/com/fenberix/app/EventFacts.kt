/*
 * Reads an event JSON object into a label, an optional name and an optional description, treating
 * blank strings and the text null as absent. The label defaults to motion and maps to a subject
 * string resource. sub_label may be a string or an array whose first element is used, and a nested
 * data.description wins over a top-level description.
 */
package com.fenberix.app

import androidx.annotation.StringRes
import org.json.JSONArray
import org.json.JSONObject

data class EventFacts(
  val label: String,
  val name: String?,
  val description: String?
) {
  companion object {
    private fun clean(value: Any?) =
      (value as? String)?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", true) }

    fun fromJson(event: JSONObject): EventFacts {
      val rawSubLabel = when (val value = event.opt("sub_label")) {
        is JSONArray -> value.opt(0) as? String
        is String -> value
        else -> null
      }
      return EventFacts(
        label = clean(event.opt("label")) ?: "motion",
        name = clean(rawSubLabel),
        description = clean(event.optJSONObject("data")?.opt("description"))
          ?: clean(event.opt("description"))
      )
    }
  }

  @StringRes
  fun getSubjectRes() = when (label.lowercase()) {
    "person" -> R.string.activity_person
    "car", "vehicle", "truck", "motorcycle", "bus", "bicycle" -> R.string.activity_vehicle
    "dog" -> R.string.activity_dog
    "cat" -> R.string.activity_cat
    "bird", "animal" -> R.string.activity_animal
    else -> R.string.activity_motion
  }

  val useNameAsSubject: Boolean
    get() = label.lowercase() in listOf("person", "cat", "dog", "bird", "animal")
}
