package com.fenberix.app

import kotlin.collections.AbstractSet

internal class DuplicateStrings(
    values: Set<String>
) : AbstractSet<String>() {
    /**
     * The values are copied once, in their order, so later changes to the source set aren't seen.
     */
    private val snapshot = values.toTypedArray()

    override val size: Int
        get() = snapshot.size

    override fun iterator(): Iterator<String> = snapshot.iterator()
}
