package com.fenberix.app

/**
 * A set of duplicate members and the member to prefer among them.
 */
data class MaisonDuplicateChoice private constructor(
    val members: Set<String>,
    val preferred: String,
    private val snapshot: Unit,
) {
    constructor(members: Set<String>, preferred: String) : this(duplicateStrings(members), preferred, Unit)

    init {
        require(members is DuplicateStrings)
        checkDuplicateMembers(members)
        require(preferred in members)
    }
}
