package com.fenberix.app

/**
 * The objects chosen on the setup screen, starting from the saved connection's selection. Only
 * objects of the fetched catalogue can be chosen, at most as many as a connection holds.
 */
internal class CloudMaisonSetupDraft(original: CloudMaisonConnection?) {
    private var offered: List<HaDashboardEntity> = emptyList()
    private val choices = LinkedHashSet(original?.selected.orEmpty())

    val selected: Set<String>
        get() = choices.toSet()

    /**
     * Takes a freshly read catalogue; entity ids must be unique. Chosen ids the catalogue no
     * longer offers are dropped.
     */
    fun catalogue(entities: List<HaDashboardEntity>) {
        require(entities.map { it.entityId }.distinct().size == entities.size) { "Duplicate cloud objects" }
        offered = entities.toList()
        val ids = offered.mapTo(HashSet()) { it.entityId }
        choices.retainAll(ids)
    }

    fun visible(query: String): List<HaDashboardEntity> = offered.filter { haObjectMatches(it, query) }

    /**
     * Returns false when nothing could change: the id is not offered, or the selection is full.
     */
    fun toggle(id: String, selected: Boolean): Boolean {
        if (offered.none { it.entityId == id }) return false
        if (!selected) {
            choices -= id
            return true
        }
        if (id !in choices && choices.size >= MAX_SELECTED) return false
        choices += id
        return true
    }

    private companion object {
        /** CloudMaisonConnection keeps at most 100 selected objects. */
        const val MAX_SELECTED = 100
    }
}
