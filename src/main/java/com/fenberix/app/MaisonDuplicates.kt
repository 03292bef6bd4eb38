/*
 * Validates groups of same-domain entity ids that look like duplicates, turns each group into a
 * stable hex key, and derives a folded display name used to compare entities. Member sets pass
 * checkDuplicateMembers before maisonDuplicateKey hashes them, so a key only exists for a valid
 * group. Size limits are checked before lists are wrapped.
 */
package com.fenberix.app

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

internal const val MAX_DUPLICATE_GROUPS = 100
internal const val MAX_DUPLICATE_DISMISSED = 400
internal const val MAX_DUPLICATE_BYTES = 256 * 1024
internal const val MAX_DUPLICATE_ENTITIES = 20_000

/**
 * The id is a lowercase domain, then ".common_", then exactly 64 lowercase hex characters.
 */
private val commonDuplicateId = Regex("[a-z_]+\\.common_[0-9a-f]{64}")
internal val duplicateDigest = Regex("[0-9a-f]{64}")

internal fun duplicateEntityId(id: String): Boolean =
    validHaDashboardEntity(id) && commonDuplicateId.matches(id)

internal fun checkDuplicateMembers(members: Set<String>) {
    // A group has 2 to 8 members, and each must be a common-style id.
    require(members.size in 2..8 && members.all { duplicateEntityId(it) })
    // All members share one domain, the text before the first dot.
    require(members.map { it.substringBefore('.') }.distinct().size == 1)
}

internal fun duplicateStrings(values: Set<String>): Set<String> {
    require(values.size <= MAX_DUPLICATE_DISMISSED)
    return DuplicateStrings(values)
}

internal fun duplicateChoices(values: List<MaisonDuplicateChoice>): List<MaisonDuplicateChoice> {
    require(values.size <= MAX_DUPLICATE_GROUPS)
    return DuplicateChoices(values)
}

fun maisonDuplicateKey(members: Set<String>): String {
    checkDuplicateMembers(members)
    // Sorting first makes the digest independent of the set's iteration order.
    val bytes = MessageDigest.getInstance("SHA-256")
        .digest(members.sorted().joinToString("\u0000").toByteArray())
    // Each byte is masked to 0..255 and printed as two hex digits, giving 64 characters that match
    // duplicateDigest.
    return bytes.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
}

internal fun missingDuplicatePreferred(id: String) =
    HaDashboardEntity(id, id, "unavailable", "", "", "", true)

internal fun duplicateName(entity: HaDashboardEntity): String? {
    val raw = entity.name
    if (raw.length !in 2..160 || raw.any { it.isISOControl() } ||
        validHaDashboardEntity(raw) || raw == entity.entityId
    ) return null
    // NFD decomposition followed by removing non-spacing marks folds accents, so "Éclairage"
    // becomes "eclairage".
    val name = Normalizer.normalize(raw, Normalizer.Form.NFD)
        .filterNot { Character.getType(it) == Character.NON_SPACING_MARK.toInt() }
        .lowercase(Locale.ROOT)
        .trim().replace(Regex("[\\s\\p{Z}]+"), " ")
    if (name.length < 2 || name.none { it.isLetter() }) return null
    // Placeholder words and the entity's own domain are rejected because they say nothing about
    // which device it is.
    return if (name in setOf("unknown", "unavailable", "none", "null", "unnamed", "device", "entity", "appareil", "inconnu", entity.domain)) null else name
}
