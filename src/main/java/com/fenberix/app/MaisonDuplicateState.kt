/*
 * Keeps the user's decisions about duplicate dashboard entities: groups that merge several entity
 * ids under one preferred id, and dismissed keys for suggested sets the user turned down.
 * Instances are immutable; choose, dismiss and ungroup each return a new state, and every state
 * passes the init checks. candidates suggests new duplicate sets from an entity list, while
 * visible and project apply the existing groups to an entity list and to a dashboard layout.
 * encode writes versioned JSON, and decode reads it back, returning null for any input it rejects.
 */
package com.fenberix.app

import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

@ConsistentCopyVisibility
data class MaisonDuplicateState private constructor(
    val groups: List<MaisonDuplicateChoice>,
    val dismissed: Set<String>,
    private val snapshot: Unit
) {
    // Public entry point: inputs are wrapped into validated snapshots before reaching the primary constructor.
    constructor(
        groups: List<MaisonDuplicateChoice> = emptyList(),
        dismissed: Set<String> = emptySet()
    ) : this(duplicateChoices(groups), duplicateStrings(dismissed), Unit)

    /**
     * The type checks mean an instance can only be built from collections that went through
     * duplicateChoices and duplicateStrings, as the public constructor does.
     */
    init {
        require(groups is DuplicateChoices && dismissed is DuplicateStrings)
        require(groups.size <= MAX_DUPLICATE_GROUPS && dismissed.size <= MAX_DUPLICATE_DISMISSED)
        require(dismissed.all { duplicateDigest.matches(it) })
        val seen = HashSet<String>()
        // seen.add returns false for an id it has already stored, so a member may belong to only
        // one group; {a,b} plus {b,c} fails.
        groups.forEach { choice -> choice.members.forEach { require(seen.add(it)) } }
    }

    fun choose(members: Set<String>, preferred: String): MaisonDuplicateState {
        val next = MaisonDuplicateChoice(members, preferred)
        // An existing group must either have exactly the same members or share none; with {a,b}
        // already stored, choose({a,c}, a) throws.
        groups.forEach { require(it.members == members || it.members.none(members::contains)) }
        // Re-choosing an identical set replaces that group in place, which keeps group order
        // stable; a new set is appended.
        val updated = groups.indexOfFirst { it.members == members }.takeIf { it >= 0 }
            ?.let { index -> groups.mapIndexed { itemIndex, choice -> if (itemIndex == index) next else choice } }
            ?: groups + next
        // Grouping a set removes any earlier dismissal of the same set.
        return MaisonDuplicateState(updated, dismissed - maisonDuplicateKey(members))
    }

    fun dismiss(members: Set<String>): MaisonDuplicateState {
        checkDuplicateMembers(members)
        // A set that touches any grouped member cannot be dismissed; it has to be ungrouped first.
        groups.forEach { require(it.members.none(members::contains)) }
        return MaisonDuplicateState(groups, dismissed + maisonDuplicateKey(members))
    }

    fun ungroup(members: Set<String>): MaisonDuplicateState {
        checkDuplicateMembers(members)
        groups.forEach { require(it.members == members || it.members.none(members::contains)) }
        // Only a group with exactly these members is removed, so an ungrouped set gives an equal
        // state. Dismissals are kept, so the removed set can come back as a candidate.
        return MaisonDuplicateState(groups.filterNot { it.members == members }, dismissed)
    }

    fun candidates(entities: List<HaDashboardEntity>): List<List<HaDashboardEntity>> {
        // Input that is too large yields no suggestions instead of an error.
        if (entities.size > MAX_DUPLICATE_ENTITIES) return emptyList()
        val handled = groups.flatMapTo(linkedSetOf()) { it.members }
        // Ids that occur more than once in the input are left out completely.
        val repeatedIds = entities
            .groupingBy { it.entityId }
            .eachCount()
            .filterValues { it > 1 }
            .keys
        // An entity qualifies only with a valid id, a usable origin key and a name from
        // duplicateName. Entities are grouped by name, domain, device class and unit. A group is
        // kept with 2 to 8 entities from different origins and no dismissal, so two temperature
        // sensors in °C from origins A and B match, but two from origin A do not.
        return entities
            .filter { duplicateEntityId(it.entityId) && it.entityId !in handled && it.entityId !in repeatedIds }
            .filter { it.origin?.key?.let { key ->
                key.isNotBlank() && key.length <= 8192 && key.all { !it.isISOControl() }
            } == true }
            .mapNotNull { entity ->
                duplicateName(entity)?.takeIf {
                    entity.deviceClass.length <= 80 && entity.unit.length <= 32 &&
                        entity.deviceClass.none(Char::isISOControl) &&
                        entity.unit.none(Char::isISOControl)
                }?.let { name ->
                    listOf(name, entity.domain, entity.deviceClass, entity.unit) to entity
                }
            }
            .groupBy({ it.first }, { it.second })
            .asSequence()
            .filter { it.value.size in 2..8 && it.value.distinctBy { entity -> entity.origin!!.key }.size == it.value.size }
            .filter { maisonDuplicateKey(it.value.mapTo(linkedSetOf()) { entity -> entity.entityId }) !in dismissed }
            .map { (_, values) -> values.sortedWith(compareBy({ it.origin!!.key }, { it.entityId })) }
            .sortedWith(compareBy<List<HaDashboardEntity>> { requireNotNull(duplicateName(it.first())) }
                .thenBy { it.first().domain }.thenBy { it.first().deviceClass }
                .thenBy { it.first().unit }.thenBy { values -> values.minOf { it.entityId } })
            .take(100)
            .map(Collections::unmodifiableList).toList()
    }

    /**
     * Drops non-preferred members of each group, and keeps ungrouped entities and preferred ones
     * in input order.
     */
    fun visible(entities: List<HaDashboardEntity>): List<HaDashboardEntity> {
        require(entities.size <= MAX_DUPLICATE_ENTITIES)
        if (groups.isEmpty()) return entities.toList()
        val rawIds = entities.map { it.entityId }
        require(rawIds.distinct().size == entities.size)
        val groupsByMember = groups.flatMap { group -> group.members.map { it to group } }.toMap()
        val inputIds = rawIds.toSet()
        val emittedPreferred = HashSet<String>()
        val visible = ArrayList<HaDashboardEntity>()
        entities.forEach { entity ->
            val group = groupsByMember[entity.entityId]
            when {
                group == null -> visible += entity
                entity.entityId == group.preferred -> {
                    visible += entity
                    emittedPreferred += group.preferred
                }
                // When the preferred id is missing from the input, one placeholder from
                // missingDuplicatePreferred goes where its first member appears. With {a,b}->a,
                // input [b, c] gives [placeholder a, c].
                group.preferred !in inputIds && emittedPreferred.add(group.preferred) ->
                    visible += missingDuplicatePreferred(group.preferred)
            }
        }
        // Groups with no member in the input still add their placeholder at the end.
        groups.filter { it.preferred !in inputIds && emittedPreferred.add(it.preferred) }
            .forEach { visible += missingDuplicatePreferred(it.preferred) }
        return Collections.unmodifiableList(visible)
    }

    fun encode(): String {
        val root = JSONObject().put("version", 1)
        val groupsJson = JSONArray()
        // Members are sorted so a given state always encodes to the same text; group order is kept
        // as stored.
        groups.forEach { group ->
            groupsJson.put(
                JSONObject()
                    .put("members", JSONArray(group.members.sorted()))
                    .put("preferred", group.preferred)
            )
        }
        val encoded = root
            .put("groups", groupsJson)
            .put("dismissed", JSONArray(dismissed.sorted()))
            .toString()
        // Throws rather than returning text that decode would reject as too long.
        require(encoded.toByteArray(Charsets.UTF_8).size <= MAX_DUPLICATE_BYTES)
        return encoded
    }

    fun project(layout: HaDashboardLayout): HaDashboardLayout {
        if (groups.isEmpty()) return layout
        val replacements = groups.flatMap { group ->
            group.members.map { member -> member to group.preferred }
        }.toMap()
        // Records preferred ids already shown by an entity module, so later entity modules mapped
        // to the same id are dropped and a merged group appears once.
        val published = HashSet<String>()
        val body = layout.modules.mapNotNull { module ->
            when (module.kind) {
                "counter" -> HaCounterSpec.decode(module.body)?.let { spec ->
                    val ids = spec.ids.map { replacements[it] ?: it }.distinct()
                    // If the rewritten spec cannot be encoded, the module is kept unchanged. For
                    // example, ids [b, c, a] with {a,b}->a become [a, c].
                    if (ids == spec.ids) module else runCatching {
                        module.copy(body = spec.copy(ids = ids).encode())
                    }.getOrDefault(module)
                } ?: module
                "room_air" -> haRoomAirBindings(module.body)?.let { bindings ->
                    val projected = bindings
                        .groupBy { replacements.getOrDefault(it.entityId, it.entityId) }
                        .map { (entityId, values) ->
                            values.firstOrNull { it.entityId == entityId }?.copy(entityId = entityId) ?: values.first().copy(entityId = entityId)
                        }
                    // Bindings mapped to the same id collapse into one, preferring the binding
                    // that already had that id. Unchanged bindings keep the module untouched.
                    val encoded = if (projected == bindings) null else haRoomAirBody(projected)
                    encoded?.let { module.copy(body = it) } ?: module
                } ?: module
                "entity" -> when (val entityId = replacements[module.entityId]) {
                    null -> module
                    else -> if (published.add(entityId)) {
                        if (entityId == module.entityId) module else module.copy(entityId = entityId)
                    } else null
                }
                else -> module
            }
        }
        // The original layout instance is returned when no module changed.
        return if (body == layout.modules) layout else layout.copy(modules = Collections.unmodifiableList(body))
    }

    companion object {
        fun decode(value: String): MaisonDuplicateState? = runCatching {
            // UTF-8 never uses fewer bytes than chars, so the char count rejects oversized input
            // before encoding.
            require(value.length <= MAX_DUPLICATE_BYTES)
            require(value.toByteArray(Charsets.UTF_8).size <= MAX_DUPLICATE_BYTES)
            val tokener = JSONTokener(value)
            val root = tokener.nextValue() as? JSONObject ?: error("Invalid duplicate state")
            // nextClean returns 0 only at the end, so any content after the object fails.
            require(tokener.nextClean() == 0.toChar())
            require(root.keys().asSequence().toSet() == setOf("version", "groups", "dismissed"))
            // Only the integer 1 passes; "1" or 1.0 do not.
            require(root.opt("version") == 1)
            val groupsJson = root.getJSONArray("groups")
            require(groupsJson.length() <= MAX_DUPLICATE_GROUPS)
            val groups = (0 until groupsJson.length()).map { index ->
                val item = groupsJson.getJSONObject(index)
                require(item.keys().asSequence().toSet() == setOf("members", "preferred"))
                // Checked first because getString would turn a number into text.
                require(item.opt("preferred") is String)
                val membersJson = item.getJSONArray("members")
                require(membersJson.length() in 2..8)
                val members = (0 until membersJson.length()).map { memberIndex ->
                    val value = membersJson.get(memberIndex)
                    require(value is String)
                    value
                }
                require(members.distinct().size == members.size)
                MaisonDuplicateChoice(
                    members.toSet(),
                    item.getString("preferred")
                )
            }
            val dismissedJson = root.getJSONArray("dismissed")
            require(dismissedJson.length() <= MAX_DUPLICATE_DISMISSED)
            val dismissed = (0 until dismissedJson.length()).map { index ->
                val value = dismissedJson.get(index)
                require(value is String)
                value
            }
            require(dismissed.distinct().size == dismissed.size)
            // The constructor reapplies the digest and overlap checks. Every failed check or JSON
            // error becomes null through runCatching.
            MaisonDuplicateState(groups, dismissed.toSet())
        }.getOrNull()
    }
}
