/*
 * Validates, serializes and merges app backup data. backupJson runs a strict grammar pass over raw
 * text before org.json parses it. Dashboards and duplicate preferences pass through it before
 * their own decoders run, and bridge connections are written to and read from JSON arrays with
 * count, uniqueness and size limits. mergeAppBackup folds an incoming backup into local state: it
 * rejects conflicting connections and identifiers and keeps local values where both sides have
 * one. It also records which merged camera each incoming camera id now points to, so order, hidden
 * keys and labels follow the merge. Failures surface as IllegalArgumentException from require or
 * IllegalStateException from error.
 */
package com.fenberix.app

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Matches a v9 or v10 prefix, 64 lowercase hex characters and a trailing 3, 4 or 6; unlike the
 * pattern in backupDashboardLocalColumns it allows neither v8 nor the rollback-preimage suffix.
 */
internal val backupDashboardKey = Regex("v(?:9|10)-[a-f0-9]{64}-[346]")

// Validates the raw text strictly (strict UTF-8, nesting depth, duplicate keys, token grammar) before handing it to JSONObject.
internal fun backupJson(bytes: ByteArray, limit: Int = 16 * 1024 * 1024): JSONObject {
    // Two bytes is the size of the smallest accepted object, "{}"; the upper bound defaults to 16
    // MiB and callers pass tighter ones.
    require(bytes.size in 2..limit)
    // The decoder reports malformed or unmappable bytes instead of replacing them, so invalid
    // UTF-8 throws CharacterCodingException before any scanning.
    val value = Charsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
    // One cursor is shared by the recursive scanner helpers; each leaves it just past what it
    // consumed.
    val position = Ref.IntRef()
    backupJsonValue(position, value, 0)
    backupJsonWhitespace(position, value)
    // Exactly one value plus trailing whitespace must fill the text, so "{} {}" or any trailing
    // garbage fails here.
    require(position.element == value.length)
    // The scanner accepts any JSON value at top level, so a top-level array or scalar passes the
    // scan and is rejected only when the JSONObject constructor throws, rewrapped as
    // IllegalArgumentException.
    return try {
        JSONObject(value)
    } catch (e: JSONException) {
        throw IllegalArgumentException("Invalid backup JSON")
    }
}

private fun backupJsonWhitespace(position: Ref.IntRef, value: String) {
    while (position.element < value.length && value[position.element] in " \t\r\n") position.element += 1
}

private fun backupJsonString(position: Ref.IntRef, value: String) {
    require(position.element < value.length && value[position.element++] == '"')
    while (position.element < value.length) {
        val character = value[position.element++]
        if (character == '"') return
        require(character >= ' ')
        if (character != '\\') continue
        require(position.element < value.length)
        when (value[position.element++]) {
            'u' -> {
                require(position.element + 4 <= value.length)
                val escape = value.substring(position.element, position.element + 4)
                require(escape.all { it in "0123456789abcdefABCDEF" })
                position.element += 4
            }
            in "\"\\/bfnrt" -> Unit
            else -> throw IllegalArgumentException("Failed requirement.")
        }
    }
    // Reached when the text ends before the closing quote.
    throw IllegalArgumentException("Invalid backup JSON")
}

/**
 * depth counts enclosing containers; a container may open only while depth is below 64, so at most
 * 64 levels nest, while a scalar at depth 64 is still accepted.
 */
private fun backupJsonValue(position: Ref.IntRef, value: String, depth: Int) {
    require(depth <= 64)
    backupJsonWhitespace(position, value)
    require(position.element < value.length)
    when (value[position.element]) {
        '"' -> backupJsonString(position, value)
        '{', '[' -> {
            require(depth < 64)
            val isObject = value[position.element++] == '{'
            val close = if (isObject) '}' else ']'
            backupJsonWhitespace(position, value)
            // An empty container closes at once; otherwise the loop below demands a member first,
            // so a leading comma fails.
            if (position.element < value.length && value[position.element] == close) {
                position.element += 1
                return
            }
            val keys = mutableSetOf<String>()
            while (true) {
                backupJsonWhitespace(position, value)
                if (isObject) {
                    val start = position.element
                    backupJsonString(position, value)
                    val key = JSONTokener(value.substring(start, position.element)).nextValue() as String
                    require(keys.add(key))
                    backupJsonWhitespace(position, value)
                    require(position.element < value.length && value[position.element++] == ':')
                }
                // A trailing comma fails on the next pass: for objects backupJsonString requires a
                // quote, and for arrays the closing bracket reaches the scalar branch as an empty
                // token that matches nothing.
                backupJsonValue(position, value, depth + 1)
                backupJsonWhitespace(position, value)
                require(position.element < value.length)
                // After each member only this container's closer or a comma may follow, so a ']'
                // inside an object is rejected.
                when (value[position.element++]) {
                    close -> return
                    ',' -> Unit
                    else -> throw IllegalArgumentException("Failed requirement.")
                }
            }
        }
        else -> {
            val start = position.element
            // A scalar runs to the next whitespace or structural delimiter; ':' is not a
            // delimiter, so a token containing one fails the check below.
            while (position.element < value.length && value[position.element] !in " \t\r\n,]}") position.element += 1
            val token = value.substring(start, position.element)
            // Literals must be exact lowercase words and numbers follow JSON grammar: "-0.5e+3"
            // passes, while "01", "+1", ".5", "1." and "NaN" fail.
            require(token in listOf("true", "false", "null") || token.matches(Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")))
        }
    }
}

internal fun backupKeys(value: JSONObject, expected: Set<String>) {
    // Missing and extra keys both fail, since the whole key set must equal expected.
    require(value.keys().asSequence().toSet() == expected)
}

/**
 * Returns the column digit of a local dashboard storage key. Example: "v9-", 64 hex characters and
 * "-4-rollback-preimage" returns 4; the same key with v8 fails the require, and a key outside the
 * pattern fails with IllegalStateException from error.
 */
internal fun backupDashboardLocalColumns(key: String): Int {
    val match = Regex("v(8|9|10)-[a-f0-9]{64}-([346])(-rollback-preimage)?").matchEntire(key) ?: error("Invalid local dashboard key")
    require(match.groupValues[3].isEmpty() || match.groupValues[1] in setOf("9", "10"))
    return match.groupValues[2].toInt()
}

internal fun backupDashboard(value: String, columns: Int): HaDashboardDocument {
    require(value.length <= 1024 * 1024)
    // The character cap keeps the UTF-8 size under the 4 MiB byte limit, since one UTF-16 unit
    // encodes to at most three bytes. Missing pages, layout or modules make the org.json getters
    // throw JSONException.
    val pages = backupJson(value.toByteArray(), 4 * 1024 * 1024).getJSONArray("pages")
    require(pages.length() in 1..12)
    for (page in 0 until pages.length()) {
        val modules = pages.getJSONObject(page).getJSONObject("layout").getJSONArray("modules")
        require(modules.length() <= 30)
        for (moduleIndex in 0 until modules.length()) {
            val module = modules.getJSONObject(moduleIndex)
            // Only room_air and counter modules carry a body that must itself be a strict JSON
            // object of at most 8192 bytes.
            if (module.optString("kind") in setOf("room_air", "counter")) {
                backupJson(module.getString("body").toByteArray(), 8192)
            }
        }
    }
    return HaDashboardDocument.decode(value, columns)
}

/**
 * Serializes connections into rows, omitting connectivity and direct when they are null. It also
 * validates: more than 32 connections, a repeated endpoint, or an oversized wrapped document all
 * throw.
 */
internal fun backupBridgeJson(connections: List<BridgeConnection>): JSONArray {
    val rows = JSONArray()
    require(connections.size <= 32 && connections.map { it.endpoint }.distinct().size == connections.size)
    connections.forEach { connection ->
        val row = JSONObject()
            .put("endpoint", connection.endpoint)
            .put("deviceId", connection.deviceId)
            .put("token", connection.token)
            .put("dashboardRead", connection.dashboardRead)
            .put("dashboardEnabled", connection.dashboardEnabled)
        val cameras = JSONArray()
        connection.cameras.forEach { camera ->
            cameras.put(JSONObject()
                .put("id", camera.id)
                .put("name", camera.name)
                .put("canStream", camera.canStream))
        }
        row.put("cameras", cameras)
        connection.connectivity?.let { row.put("connectivity", it.json()) }
        connection.direct?.let { row.put("direct", it.json()) }
        rows.put(row)
    }
    // The budget applies to the UTF-8 size of the full {"version":1,"connections":...} document,
    // not to the rows alone.
    require(JSONObject().put("version", 1).put("connections", rows).toString().toByteArray().size <= 1024 * 1024 - 28)
    return rows
}

/**
 * Reads rows in backupBridgeJson's layout. The dashboard flags and canStream must be real JSON
 * booleans, so a string "true" fails; a missing required field throws JSONException from get or
 * getString.
 */
internal fun backupReadBridges(rows: JSONArray): List<BridgeConnection> {
    require(rows.length() <= 32)
    val result = mutableListOf<BridgeConnection>()
    for (index in 0 until rows.length()) {
        val row = rows.getJSONObject(index)
        val bridgeFlags = listOf("dashboardRead", "dashboardEnabled").associateWith {
            row.get(it) as? Boolean ?: error("Invalid Bridge flag")
        }
        val cameras = row.getJSONArray("cameras")
        require(cameras.length() <= 32)
        result += BridgeConnection(row.getString("endpoint"), row.getString("deviceId"), row.getString("token"), (0 until cameras.length()).map {
            val item = cameras.getJSONObject(it)
            BridgeCamera(item.getString("id"), item.getString("name"), item.get("canStream") as? Boolean ?: error("Invalid Bridge camera"))
        }, if (row.has("connectivity")) bridgeConnectivity(row) else null, bridgeFlags.getValue("dashboardRead"), bridgeFlags.getValue("dashboardEnabled"), if (row.has("direct")) BridgeDirectProfile.parse(row.getJSONObject("direct")) else null)
    }
    // Endpoints must stay unique after reading, the same rule backupBridgeJson enforces when
    // writing.
    require(result.map { it.endpoint }.distinct().size == result.size)
    return result
}

internal fun mergeAppBackup(old: AppBackupState, incoming: AppBackupState): AppBackupState {
    // Single-instance connections may differ only when one side lacks them: Home Assistant base
    // URLs, Scrypted endpoints, and Shinobi endpoint plus group must match when both exist.
    require(old.config.ha?.baseUrl == incoming.config.ha?.baseUrl || old.config.ha == null || incoming.config.ha == null)
    require(old.config.scrypted?.endpoint == incoming.config.scrypted?.endpoint || old.config.scrypted == null || incoming.config.scrypted == null)
    require(old.config.shinobi == null || incoming.config.shinobi == null ||
        (old.config.shinobi?.endpoint == incoming.config.shinobi?.endpoint && old.config.shinobi?.group == incoming.config.shinobi?.group))
    // Maps arrangement keys of incoming cameras to the keys of the cameras they were merged into.
    val arrangementKeys = mutableMapOf<String, String>()
    // Frigate servers match by baseUrl and a matched incoming server is skipped. An added server
    // keeps its id, which must be unused, so no arrangement key is remapped. Its legacy flag
    // survives only while no listed server is legacy: importing two legacy servers into a list
    // without one leaves only the first legacy.
    val frigate = old.config.frigate.toMutableList()
    incoming.config.frigate.forEach { source ->
        if (frigate.firstOrNull { it.baseUrl == source.baseUrl } == null) {
            if (frigate.any { it.id == source.id }) throw IllegalArgumentException("Conflicting Frigate identifier")
            frigate += source.copy(legacy = source.legacy && frigate.none { it.legacy })
        }
    }
    val onvif = old.config.onvif.toMutableList()
    val usedOnvifIdentities = onvif.map { mergeAppBackupOnvifIdentity(it) }.toSet()
    // The old ONVIF list must already be free of duplicate identities (normalized endpoint plus
    // profile token).
    require(usedOnvifIdentities.size == onvif.size)
    incoming.config.onvif.forEach { source ->
        val identity = mergeAppBackupOnvifIdentity(source)
        // A matched camera keeps the old id and its incoming arrangement key is redirected there;
        // an unmatched one keeps its own id. Added cameras join the list, so a later incoming
        // duplicate matches the earlier one.
        val existing = onvif.firstOrNull { mergeAppBackupOnvifIdentity(it) == identity }
        if (existing == null && onvif.any { it.id == source.id }) throw IllegalArgumentException("Conflicting ONVIF identifier")
        val id = existing?.id ?: source.id
        if (existing == null) onvif += OnvifSavedCamera(id, source.name, source.endpoint, source.credentials, source.profileToken)
        arrangementKeys[CameraArrangement.key("onvif", "", source.id)] = CameraArrangement.key("onvif", "", id)
    }
    val ip = old.config.ip.toMutableList()
    val usedIpIdentities = ip.map { backupIpIdentity(it) }.toSet()
    require(usedIpIdentities.size == ip.size)
    incoming.config.ip.forEach { source ->
        val identity = backupIpIdentity(source)
        // Same matching as ONVIF, using backupIpIdentity.
        val existing = ip.firstOrNull { backupIpIdentity(it) == identity }
        if (existing == null && ip.any { it.id == source.id }) throw IllegalArgumentException("Conflicting IP identifier")
        val id = existing?.id ?: source.id
        if (existing == null) ip += IpCamera(id, source.name, source.url, source.username, source.password, source.reolink, source.dahua, source.mediaType)
        else if (existing.mediaType == null && source.mediaType != null) ip[ip.indexOf(existing)] = IpCamera(existing.id, existing.name, existing.url, existing.username, existing.password, existing.reolink, existing.dahua, source.mediaType)
        arrangementKeys[CameraArrangement.key("ip", "", source.id)] = CameraArrangement.key("ip", "", id)
    }
    // When both sides hold the connection, the old URL, token and route are kept and incoming
    // cameras are appended by entityId; otherwise whichever side exists is used. Scrypted and
    // Shinobi below follow the same rule.
    val ha = old.config.ha?.let { oldHa ->
        incoming.config.ha?.let { incomingHa -> HomeAssistantConnection(oldHa.baseUrl, oldHa.token, backupAdditions(oldHa.cameras, incomingHa.cameras) { it.entityId }, oldHa.localRoute) } ?: oldHa
    } ?: incoming.config.ha
    val scrypted = old.config.scrypted?.let { oldScrypted ->
        incoming.config.scrypted?.let { incomingScrypted -> ScryptedConnection(oldScrypted.endpoint, oldScrypted.token, oldScrypted.certificatePin, backupAdditions(oldScrypted.cameras, incomingScrypted.cameras) { it.id }) } ?: oldScrypted
    } ?: incoming.config.scrypted
    val shinobi = old.config.shinobi?.let { oldShinobi ->
        incoming.config.shinobi?.let { incomingShinobi -> oldShinobi.selected(backupAdditions(oldShinobi.cameras, incomingShinobi.cameras) { it.id }) } ?: oldShinobi
    } ?: incoming.config.shinobi
    val selection = old.config.selection.toMutableMap()
    // Incoming selections for an old Frigate server are merged only if old already has a selection
    // for it; for other sources they are always appended.
    incoming.config.selection.forEach { (source, values) ->
        if (old.config.frigate.none { it.baseUrl == source } || source in selection) selection[source] = selection[source].orEmpty() + values
    }
    // Keys the local side already manages: ordered, hidden or labelled keys and the key of every
    // local camera.
    val knownManaged = buildSet {
        addAll(old.config.order)
        addAll(old.config.hidden)
        addAll(old.catalog.labels.keys)
        old.bridges.forEach { bridge -> bridge.cameras.forEach { add(CameraArrangement.key("bridge", bridge.endpoint, it.id)) } }
        old.config.onvif.forEach { add(CameraArrangement.key("onvif", "", it.id)) }
        old.config.ip.forEach { add(CameraArrangement.key("ip", "", it.id)) }
        old.config.ha?.let { source -> source.cameras.forEach { add(CameraArrangement.key("ha", source.baseUrl, it.entityId)) } }
        old.config.scrypted?.let { source -> source.cameras.forEach { add(CameraArrangement.key("scrypted", source.endpoint, it.id)) } }
        old.config.shinobi?.let { source -> source.cameras.forEach { add(CameraArrangement.key("shinobi", source.endpoint, it.id)) } }
    }
    fun mappedKey(value: String) = arrangementKeys[value] ?: value
    // A key counts as already visible-managed when it is known locally or names a camera of an existing Frigate server.
    fun mappedExistingVisibility(value: String): Boolean {
        if (value in knownManaged) return true
        if (value.length > 4096) return false
        // The key is embedded as a JSON value and strictly parsed; text that is not valid JSON or
        // not an array yields false.
        val expected = runCatching {
            backupJson("{\"key\":$value}".toByteArray(), 8192).optJSONArray("key")
        }.getOrNull() ?: return false
        // Example: a three-item array key starting with "frigate" counts as managed when its
        // second item is an old server's baseUrl, even if that camera was never ordered or hidden.
        return expected.length() == 3 && expected.optString(0) == "frigate" && old.config.frigate.any { it.baseUrl == expected.optString(1) }
    }
    // Incoming order follows old order and is deduplicated after mapping. Incoming hidden keys are
    // added only where old has no say, so local visibility choices win. The result is encoded and
    // decoded so it passes through TvConfiguration's own decoding.
    val config = TvConfiguration.decode(TvConfiguration(
        frigate, onvif, ha, (old.config.order + incoming.config.order.map(::mappedKey)).distinct(),
        old.config.hidden + incoming.config.hidden.map(::mappedKey).filterNot { mappedExistingVisibility(it) },
        ip, selection, scrypted, shinobi, true
    ).encode())
    var catalog = old.catalog
    val categoryIds = mutableMapOf<String, String>()
    // Categories match by name ignoring case; categoryIds maps each incoming id to the merged one,
    // and a new category whose id is taken throws.
    incoming.catalog.categories.forEach { source ->
        val existing = catalog.categories.firstOrNull { it.name.equals(source.name, true) }
        if (existing == null && catalog.categories.any { it.id == source.id }) throw IllegalArgumentException("Conflicting category identifier")
        categoryIds[source.id] = existing?.id ?: source.id
        if (existing == null) catalog = catalog.add(categoryIds.getValue(source.id), source.name)
    }
    incoming.catalog.labels.forEach { (key, label) ->
        if (mappedKey(key) !in catalog.labels) {
            // A label naming a category absent from incoming categories makes getValue throw
            // NoSuchElementException.
            catalog = catalog.label(mappedKey(key), label.alias, label.categories.map { categoryIds.getValue(it) }.toSet())
        }
    }
    // The incoming selected category is adopted only when old had no categories.
    if (old.catalog.categories.isEmpty()) catalog = catalog.select(incoming.catalog.selected?.let { categoryIds.getValue(it) })
    val bridges = old.bridges.toMutableList()
    // Bridges sharing an endpoint must agree on deviceId and direct profile; new endpoints are
    // appended.
    incoming.bridges.forEach { incomingBridge ->
        val existing = bridges.firstOrNull { it.endpoint == incomingBridge.endpoint }
        if (existing != null) {
            require(existing.deviceId == incomingBridge.deviceId && existing.sameDirectProfile(incomingBridge))
        } else bridges += incomingBridge
    }
    // The result is discarded: this call only checks that the merged list still meets the count,
    // uniqueness and size limits.
    backupBridgeJson(bridges)
    val appearance = TransferAppearance.validate(incoming.appearance + old.appearance)
    return AppBackupState(config, catalog, appearance, bridges, mergeCounterBackupDashboards(old.dashboards, incoming.dashboards), mergeBackupReviews(old.reviews, incoming.reviews, incoming.config, config), mergeBackupDuplicates(old.duplicates, incoming.duplicates))
}

/**
 * Endpoints differing only by trailing slashes therefore share an identity.
 */
private fun mergeAppBackupOnvifIdentity(source: OnvifSavedCamera) = onvifEndpoint(source.endpoint).toASCIIString().trimEnd('/') to source.profileToken

/**
 * Example: old [a] and incoming [a, b, c], where c has b's key, give [a, b].
 */
private fun <T> backupAdditions(old: List<T>, incoming: List<T>, key: (T) -> String) =
    old + incoming.filter { candidate -> old.none { key(it) == key(candidate) } }.distinctBy(key)

internal fun mergeCounterBackupDashboards(old: Map<String, String>, incoming: Map<String, String>): Map<String, String> {
    // Dashboards match on the text after the first hyphen, so another version of a local dashboard
    // is not imported: with old v9-X-4, incoming v10-X-4 is dropped while v10-Y-3 is added.
    val existing = old.keys.map { it.substringAfter('-') }.toSet()
    return incoming.filterKeys { it.substringAfter('-') !in existing } + old
}

internal fun backupMaisonDuplicates(value: String): MaisonDuplicateState {
    // The character cap comes first; the 256 KiB byte cap then also bounds multibyte text.
    require(value.length <= 256 * 1024)
    return MaisonDuplicateState.decode(backupJson(value.toByteArray(), 256 * 1024).also {
        // version must be present and the integer 1; validated JSON is re-serialized for
        // MaisonDuplicateState.decode, whose null result becomes IllegalArgumentException.
        require((it.get("version") as? Int) == 1)
    }.toString()) ?: throw IllegalArgumentException("Invalid Maison duplicate preferences")
}

internal fun mergeBackupDuplicates(old: MaisonDuplicateState?, incoming: MaisonDuplicateState?): MaisonDuplicateState? {
    if (incoming == null) return old
    if (old == null) return incoming
    val groups = old.groups.toMutableList()
    val owned = old.groups.flatMap { it.members }.toMutableSet()
    incoming.groups.forEach { group ->
        if (group.members.none { it in owned } && maisonDuplicateKey(group.members) !in old.dismissed) {
            groups += group
            owned += group.members
        }
    }
    // Dismissals are unioned, minus the keys of every resulting group.
    return MaisonDuplicateState(groups, old.dismissed + incoming.dismissed - groups.map { maisonDuplicateKey(it.members) }.toSet())
}
