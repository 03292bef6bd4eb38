/*
 * Holds one home's catalogue of read-only entities and up to 30 chosen ids drawn from it. choose
 * must come first: it deduplicates the catalogue by id and keeps earlier choices only when the
 * same home is chosen again, otherwise it starts from the saved set. It also drops ids missing
 * from the catalogue. toggle, visible and all then work on that catalogue, and clear empties it.
 */
package com.fenberix.app

/** Current-home selection. Choices from a different home are not carried over. */
internal class GoogleHomeSelection {
    var home: String? = null
        private set
    private var catalogue: List<HaDashboardEntity> = emptyList()
    private val choices = linkedSetOf<String>()
    val selected: Set<String> get() = choices.toSet()

    fun choose(home: String, entities: List<HaDashboardEntity>, saved: Set<String> = emptySet()) {
        require(home.isNotBlank() && home.length <= 1024 && home.none(Char::isISOControl))
        require(entities.size <= 200)
        require(entities.all { validGoogleHomeEntity(it.entityId) && it.readOnly })
        val previous = if (this.home == home) choices.toSet() else saved
        this.home = home
        catalogue = entities.distinctBy { it.entityId }
        choices.clear(); choices += previous.intersect(catalogue.map { it.entityId }.toSet())
            .take(30)
    }

    fun toggle(id: String) {
        require(catalogue.any { it.entityId == id })
        // At 30 choices a new id is silently ignored, while removal always works.
        if (id in choices) choices.remove(id)
        else if (choices.size < 30) choices += id
    }

    fun clear() { home = null; catalogue = emptyList(); choices.clear() }
    val canSave get() = home != null && choices.isNotEmpty()
    fun visible(category: HaObjectCategory, query: String) =
        catalogue.filter { haObjectCategory(it) == category && haObjectMatches(it, query) }
    fun all() = catalogue.toList()
}
