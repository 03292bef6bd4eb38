/*
 * Exposes duplicate choices as a read-only list over an array copied once, so later changes to the
 * source list don't show through.
 */
package com.fenberix.app

import kotlin.collections.AbstractList

internal class DuplicateChoices(
    values: List<MaisonDuplicateChoice>
) : AbstractList<MaisonDuplicateChoice>() {
    private val snapshot = values.toTypedArray()

    override val size: Int
        get() = snapshot.size

    override fun get(index: Int): MaisonDuplicateChoice = snapshot[index]
}
