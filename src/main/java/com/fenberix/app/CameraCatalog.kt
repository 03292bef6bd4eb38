/*
 * Keeps an immutable catalog of categories and of per-key labels, where each label holds an alias
 * and a set of category ids. Every editing method returns a copy, and each copy reruns the checks
 * in init, so an invalid edit throws instead of producing a bad catalog. decode builds a catalog
 * from version 1 JSON through the same constructor, and encode writes that same shape back out.
 * delete removes a category from every label and from the selection first, because init would
 * reject any reference to a missing id.
 */
package com.fenberix.app

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class CameraCategory(val id: String, val name: String)

data class CameraCatalog(
    val categories: List<CameraCategory> = emptyList(),
    val labels: Map<String, CameraLabel> = emptyMap(),
    val selected: String? = null
) {
    init {
        // Allows at most 50 categories and 5000 labels.
        require(categories.size <= 50 && labels.size <= 5000)
        val ids = categories.map { it.id }
        require(ids.distinct().size == categories.size)
        // Ids must be unique exactly, while names must be unique ignoring case, so "Home" and
        // "home" cannot coexist.
        require(categories.map { it.name.lowercase(Locale.ROOT) }.distinct().size == categories.size)
        val known = ids.toSet()
        require(selected == null || selected in known)
        labels.forEach { (name, label) ->
            catalogText(name, 4096)
            catalogText(label.alias, 120, blank = true)
            // Each label may only point at existing category ids.
            require(label.categories.all(known::contains))
        }
    }

    /**
     * Returns the original when the key has no label or its alias is blank.
     */
    fun displayName(key: String, original: String) =
        labels[key]?.alias?.takeIf { it.isNotBlank() } ?: original

    fun includes(
        key: String,
        selectedIds: Set<String> = setOfNotNull(selected)
    ) = selectedIds.isEmpty() || (labels[key]?.categories.orEmpty().any(selectedIds::contains))

    fun select(id: String?) = copy(selected = id)
    /**
     * The name is trimmed, so a padded duplicate name still throws in init.
     */
    fun add(id: String, name: String) = copy(categories = categories + CameraCategory(id, name.trim()))

    fun rename(id: String, name: String) = copy(categories = categories.map {
        if (it.id == id) it.copy(name = name.trim()) else it
    }.also { require(it.any { category -> category.id == id }) })

    fun delete(id: String) = copy(
        categories = categories.filterNot { it.id == id },
        labels = labels.mapValues { it.value.copy(categories = it.value.categories - id) },
        selected = selected.takeIf { it != id }
    )

    fun label(key: String, alias: String, groups: Set<String>) = copy(labels = (labels + (key to
            CameraLabel(alias.trim(), groups.toSet()))).let {
        // A blank alias with no groups drops the entry instead of storing an empty label.
        if (alias.trim().isEmpty() && groups.isEmpty()) it - key else it
    })

    /**
     * Keys outside available are untouched; for available {x, y} and selected {x}, x gains the
     * category and y loses it.
     */
    fun assign(category: String, available: Set<String>, selected: Set<String>): CameraCatalog {
        require(categories.any { it.id == category } && selected.all(available::contains))
        return available.fold(this) { result, canonical ->
            val current = result.labels[canonical] ?: CameraLabel()
            val next = if (canonical in selected) current.categories + category
            else current.categories - category
            result.label(canonical, current.alias, next)
        }
    }

    fun encode(): String {
        val root = JSONObject().put("version", 1)
        root.put("categories", JSONArray().apply {
            categories.forEach { put(JSONObject().put("id", it.id).put("name", it.name)) }
        })
        root.put("labels", JSONObject().apply {
            labels.forEach { (name, label) ->
                put(
                    name, JSONObject().put("alias", label.alias)
                        .put("categories", JSONArray(label.categories.toList()))
                )
            }
        })
        root.put("selected", selected ?: JSONObject.NULL)
        // The length limit is checked only after the whole text is built.
        return root.toString().also { require(it.length <= 1048576) }
    }

    companion object {
        fun decode(text: String): CameraCatalog {
            require(text.length <= 1048576)
            val root = JSONObject(text)
            require(root.getInt("version") == 1)
            val rawCategories = root.getJSONArray("categories")
            require(rawCategories.length() <= 50)
            val categories = (0 until rawCategories.length()).map { index ->
                rawCategories.getJSONObject(index).let {
                    CameraCategory(it.getString("id"), it.getString("name"))
                }
            }
            val rawLabels = root.getJSONObject("labels")
            require(rawLabels.length() <= 5000)
            val labels = rawLabels.keys().asSequence().associateWith { name ->
                val value = rawLabels.getJSONObject(name)
                val rawGroups = value.getJSONArray("categories")
                require(rawGroups.length() <= 50)
                CameraLabel(
                    value.getString("alias"),
                    (0 until rawGroups.length()).map(rawGroups::getString).toSet()
                )
            }
            return CameraCatalog(
                categories,
                labels,
                if (root.isNull("selected")) null else root.getString("selected")
            )
        }
    }
}

// Rejects text that is too long, blank (unless allowed) or contains control characters.
private fun catalogText(value: String, maximum: Int, blank: Boolean = false) {
    // Tab and newline fall below code 32, so they are rejected too.
    require(value.length <= maximum && (blank || value.isNotBlank()) && value.none { it.code < 32 || it.code == 127 })
}
