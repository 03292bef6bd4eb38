/*
 * Tracks checked common entity ids, starting from the added set and capping new picks beyond it at
 * 30.
 */
package com.fenberix.app

internal class MaisonHaDeviceSelection(
    known: Set<String>,
    added: Set<String>,
) {
    private val known = known.toSet()
    val added = added.toSet()

    private val choices = LinkedHashSet(added)

    init {
        require(this.added.all { it in this.known } && this.known.all { maisonHaCommonId(it) })
    }

    val selected: Set<String>
        get() = choices.toSet()

    fun toggle(
        id: String,
        checked: Boolean,
    ): Boolean {
        if (id !in known) return false
        if (checked) {
            // Only picks outside added count, so with 30 such picks checking a 31st returns false
            // until one is unchecked.
            val newAdditions = choices - added
            if (id !in choices && id !in added &&
                newAdditions.size >= 30
            ) {
                return false
            }

            choices += id
        } else {
            choices -= id
        }
        return true
    }
}
