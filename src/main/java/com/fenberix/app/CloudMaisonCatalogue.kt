/*
 * Turns cloud API JSON from Home Connect, Netatmo weather and Home Coach stations, Netatmo energy
 * and Legrand homes into HaDashboardEntity rows, and lists which appliances or homes need a status
 * fetch. Each public entry point first checks the connection identity and sizes with inputs and
 * parses the catalogue through document. It then walks the catalogue arrays through a fresh
 * Reader, which counts items, drops entries with invalid or duplicate ids and collects rows keyed
 * by a hashed entity id. Status snapshots are passed as maps keyed by appliance or home id and may
 * hold an error envelope, which marks the matching rows unavailable instead of failing. Malformed
 * input or an exceeded limit throws IllegalArgumentException, so a call returns either the whole
 * list or nothing.
 */
package com.fenberix.app

import java.math.BigDecimal
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Holds no mutable state; each call builds its own Reader, so calls share no counters or rows.
 */
internal object CloudMaisonCatalogue {
    /**
     * Caps the length of any one JSON array, the number of status entries passed in, and each
     * room's module_ids list.
     */
    const val MAX_ITEMS = 256
    /**
     * Reader.add throws once storing a row makes the count exceed this, so the 1025th distinct row
     * fails the call.
     */
    const val MAX_ENTITIES = 1024
    /**
     * Applies to each text separately, checked by byteSize on both character count and UTF-8
     * bytes.
     */
    const val MAX_RESPONSE_BYTES = 512 * 1024
    /**
     * Combined UTF-8 size of the catalogue plus every status snapshot, checked by inputs.
     */
    private const val MAX_TOTAL_BYTES = 2 * 1024 * 1024
    /**
     * Running total of array elements read by one Reader, including module_ids entries and
     * non-object elements that are later dropped.
     */
    private const val MAX_TOTAL_ITEMS = 2048

    /**
     * Only these appliance type strings produce rows or status targets; other types are skipped.
     */
    private val homeConnectTypes = setOf("AirConditioner","CleaningRobot","CoffeeMaker","CookProcessor","Hob","Dishwasher","Dryer","Freezer","FridgeFreezer","Hood","Microwave","Oven","Refrigerator","Washer","WasherDryer","WineCooler")
    private const val OPERATION_STATE = "BSH.Common.Status.OperationState"
    /**
     * A state value must start with this prefix; the rest, e.g. Run, is used only if it is also in
     * operationStates.
     */
    private const val OPERATION_STATE_PREFIX = "BSH.Common.EnumType.OperationState."
    private val operationStates = setOf("Inactive","Ready","DelayedStart","Run","Pause","ActionRequired","Finished","Error","Aborting")
    private val socketTypes = setOf("NLP","NLPM")
    private val lightTypes = setOf("NLF","NLL")

    /**
     * key is both the dashboard_data field read and the metric part of the entity id; an empty
     * unit or deviceClass is passed through unchanged.
     */
    private data class Metric(val key: String, val unit: String, val deviceClass: String)

    private val temperature = Metric("Temperature","°C","temperature")
    private val humidity = Metric("Humidity","%","humidity")
    private val co2 = Metric("CO2","ppm","carbon_dioxide")
    private val noise = Metric("Noise","dB","sound_pressure")
    /**
     * Both pressure keys are tried on every main station and Home Coach; only those the device
     * reports or lists in data_type yield rows.
     */
    private val pressure = listOf(Metric("Pressure","mbar","pressure"),Metric("AbsolutePressure","mbar","pressure"))
    private val main = listOf(temperature,humidity,co2,noise)+pressure
    /**
     * The rain and wind lists are also matched by identity in measurements, where a data_type
     * entry of Rain or Wind enables the whole group.
     */
    private val rain = listOf("Rain","sum_rain_1","sum_rain_24").map{Metric(it,"mm","precipitation")}
    private val wind = listOf(Metric("WindStrength","km/h","wind_speed"),Metric("WindAngle","°",""),Metric("GustStrength","km/h","wind_speed"),Metric("GustAngle","°",""))
    /**
     * Maps a weather module type to its metrics; a module whose type is not a key here is skipped.
     */
    private val weatherModules = mapOf("NAModule1" to listOf(temperature,humidity),"NAModule4" to listOf(temperature,humidity,co2),"NAModule3" to rain,"NAModule2" to wind)

    /**
     * Returns an online binary sensor and an operation sensor for each supported appliance;
     * statusByAppliance maps haId to that appliance's status response.
     */
    fun homeConnect(connectionId: String, catalogue: String, statusByAppliance: Map<String,String> = emptyMap()): List<HaDashboardEntity> {
        inputs(connectionId, catalogue, statusByAppliance)
        val out = Reader("homeconnect", connectionId)
        out.unique(objectValue(document(catalogue),"data").opt("homeappliances"),"haId",required=true).forEach { (id, device) ->
            if (text(device,"type") !in homeConnectTypes || !booleanField(device,"connected")) return@forEach
            val connected = device.opt("connected") as? Boolean
            val name = name(device,"name","Home Connect")
            out.add(listOf(id),"online",name,connected?.let{if(it)"on" else "off"},"","connectivity",binary=true)
            // Error envelopes are allowed here so a failed status fetch becomes offline rows
            // rather than an exception; any other malformed snapshot still throws.
            val snapshot = statusByAppliance[id]?.let { document(it, allowErrorEnvelope=true) }
            val operation = if (snapshot != null && !snapshot.has("error")) {
                // Once the snapshot is not an error, data.status is required. singleOrNull gives
                // null when the state key appears zero or several times, so the row then shows
                // unknown.
                out.objects(objectValue(snapshot,"data").opt("status"), true).filter{text(it,"key") == OPERATION_STATE}
                    .singleOrNull()?.let{text(it,"value")}?.takeIf{it.startsWith(OPERATION_STATE_PREFIX)}?.removePrefix(OPERATION_STATE_PREFIX)?.takeIf(operationStates::contains)
            } else null
            // The operation row is unavailable when the appliance reports connected false or its
            // snapshot is an error; the online row is never marked offline and shows off instead.
            out.add(listOf(id),"operation",name,operation,"","",offline=connected == false || snapshot?.has("error") == true)
        }
        return out.result()
    }

    fun netatmoStations(connectionId: String, response: String) = netatmo(connectionId, response, false)
    fun netatmoHomeCoach(connectionId: String, response: String) = netatmo(connectionId, response, true)

    /**
     * coach selects NHC devices and adds health_idx; otherwise NAMain devices and their weather
     * modules are read.
     */
    private fun netatmo(connectionId: String, response: String, coach: Boolean): List<HaDashboardEntity> {
        inputs(connectionId, response)
        val out = Reader("netatmo", connectionId)
        out.unique(objectValue(document(response),"body").opt("devices"),"_id",required=true).forEach { (id, device) ->
            if (text(device,"type") != (if(coach)"NHC" else "NAMain") || !booleanField(device,"reachable")) return@forEach
            val home = text(device,"home_id").orEmpty()
            // A home_id that is present but not valid text drops the device; an absent or null one
            // leaves home empty in the identity.
            if (device.has("home_id") && !device.isNull("home_id") && home.isEmpty()) return@forEach
            // The homecoach or weather root keeps the two kinds apart, so the same device id gets
            // different entity ids under each.
            val root = listOf(if(coach)"homecoach" else "weather",home,id)
            val offline = device.opt("reachable") == false
            out.measurements(device, root, main + if(coach) listOf(Metric("health_idx","","")) else emptyList(), offline)
            // A module inherits offline from its station and is also offline when its own
            // reachable is false.
            if (!coach) out.unique(device.opt("modules"),"_id").forEach { (moduleId, module) ->
                val metrics = weatherModules[text(module,"type")] ?: return@forEach
                if (booleanField(module,"reachable")) out.measurements(module, root+moduleId, metrics, offline || module.opt("reachable") == false)
            }
        }
        return out.result()
    }

    /**
     * Builds an on sensor for each socket or light module in each home, plus a power sensor for
     * sockets whose live module has power. Catalogue modules define the rows; live modules from
     * statusByHome only supply values.
     */
    fun legrand(connectionId: String, catalogue: String, statusByHome: Map<String,String> = emptyMap()): List<HaDashboardEntity> {
        inputs(connectionId, catalogue, statusByHome)
        val out = Reader("legrand", connectionId)
        out.unique(objectValue(document(catalogue),"body").opt("homes"),"id",required=true).forEach homes@{ (homeId, catalogHome) ->
            val snapshot = statusByHome[homeId]?.let { document(it, allowErrorEnvelope=true) }
            val body = if(snapshot != null && !snapshot.has("error")) objectValue(snapshot,"body") else null
            // A live home whose id differs from the catalogue home aborts the whole call rather
            // than mixing data.
            val live = body?.let { objectValue(it,"home") }?.also { if(text(it,"id") != homeId) throw IllegalArgumentException("Mismatched cloud home") }
            val liveById = out.unique(live?.opt("modules"),"id")
            // Module ids listed in body.errors mark those modules offline.
            val errors = out.objects(body?.opt("errors")).mapNotNull{text(it,"id")}.toSet()
            out.unique(catalogHome.opt("modules"),"id").forEach modules@{ (moduleId, catalogModule) ->
                val type = text(catalogModule,"type") ?: return@modules
                // Sockets always qualify; light types only when appliance_type is light.
                if (!(type in socketTypes || type in lightTypes && text(catalogModule,"appliance_type") == "light")) return@modules
                // A live module reporting a different type is ignored, so the row shows unknown
                // instead of mismatched values.
                val liveModule = liveById[moduleId]?.takeUnless{it.has("type") && text(it,"type") != type}
                // A live module with a non-boolean reachable drops the row; a missing live module
                // keeps it with unknown values.
                if (liveModule != null && !booleanField(liveModule,"reachable")) return@modules
                val offline = snapshot?.has("error") == true || moduleId in errors || liveModule?.opt("reachable") == false
                val on = (liveModule?.opt("on") as? Boolean)?.let{if(it)"on" else "off"}
                val name = name(catalogModule,"name",if(type in socketTypes)"Socket" else "Light")
                out.add(listOf(homeId,moduleId),"on",name,on,"","",offline=offline)
                // power goes through number, so a non-numeric or out-of-range value shows unknown.
                if (type in socketTypes && liveModule != null && liveModule.has("power")) out.add(listOf(homeId,moduleId),"power",name,number(liveModule.opt("power")),"W","power",offline)
            }
        }
        return out.result()
    }

    /**
     * Adds measured and setpoint temperature rows for each room holding a thermostat or valve
     * module, with values from the matching live room in statusByHome.
     */
    fun netatmoEnergy(connectionId: String, catalogue: String, statusByHome: Map<String,String> = emptyMap()): List<HaDashboardEntity> {
        inputs(connectionId, catalogue, statusByHome)
        val out = Reader("netatmo", connectionId)
        out.unique(objectValue(document(catalogue),"body").opt("homes"),"id",required=true).forEach homes@{ (homeId, home) ->
            val rooms = out.energyRooms(home)
            val snapshot = statusByHome[homeId]?.let { document(it, allowErrorEnvelope=true) }
            val body = if(snapshot != null && !snapshot.has("error")) objectValue(snapshot,"body") else null
            val live = body?.let { objectValue(it,"home") }?.also { if(text(it,"id") != homeId) throw IllegalArgumentException("Mismatched cloud home") }
            // Live room ids may be numbers; numericIds renders whole non-negative numbers as digit
            // strings, e.g. 12 as "12", so they match catalogue room ids.
            val liveRooms = out.unique(live?.opt("rooms"),"id",required=false,numericIds=true)
            // Error ids go through the same conversion so both room ids and module ids can be
            // matched.
            val errors = out.objects(body?.opt("errors")).mapNotNull{opaqueId(it.opt("id"))}.toSet()
            rooms.forEach rooms@{ (roomId, catalogRoom) ->
                val room = liveRooms[roomId]
                if (room != null && !booleanField(room,"reachable")) return@rooms
                val modules = catalogRoom.optJSONArray("module_ids")
                // The room goes offline when any of its module_ids appears among the error ids.
                val moduleOffline = modules != null && (0 until modules.length()).any{ errors.contains(modules.optString(it)) }
                // A room missing from live data stays available with unknown values unless an
                // error marks it.
                val offline = snapshot?.has("error") == true || roomId in errors || moduleOffline || room?.opt("reachable") == false
                val name = name(catalogRoom,"name","Room")
                listOf("therm_measured_temperature","therm_setpoint_temperature").forEach { metric ->
                    out.add(listOf("energy",homeId,roomId),metric,name,number(room?.opt(metric)),"°C","temperature",offline)
                }
            }
        }
        return out.result()
    }

    /**
     * Returns haIds needing a status fetch: supported appliances not reported disconnected and,
     * when selected is given, only those whose operation entity id is in it. Ids keep catalogue
     * order.
     */
    fun homeConnectStatusTargets(connectionId: String, catalogue: String, selected: Set<String>? = null): List<String> {
        inputs(connectionId, catalogue)
        return Reader("homeconnect",connectionId).unique(objectValue(document(catalogue),"data").opt("homeappliances"),"haId",required=true)
            .filter{ (id, device) -> text(device,"type") in homeConnectTypes && booleanField(device,"connected") && device.opt("connected") != false && (selected == null || entityId("homeconnect",connectionId,listOf(id),"operation") in selected)}.keys.toList()
    }

    /**
     * Returns ids of homes with a qualifying room (netatmo) or socket or light module (legrand);
     * with selected, a home counts only if one of its temperature, on or power entity ids is in
     * it. Any other provider string throws.
     */
    fun homeStatusTargets(connectionId: String, catalogue: String, provider: String, selected: Set<String>? = null): List<String> {
        if (provider !in setOf("legrand","netatmo")) throw IllegalArgumentException("Invalid cloud home provider")
        inputs(connectionId, catalogue)
        val local = Reader(provider, connectionId)
        return local.unique(objectValue(document(catalogue),"body").opt("homes"),"id",required=true).filter { (homeId, home) ->
            if (provider == "netatmo") {
                // energyRooms adds to the same Reader counter as the catalogue read, so the item
                // limit covers both.
                val rooms = local.energyRooms(home); rooms.isNotEmpty() && rooms.keys.any { roomId ->
                    selected == null || listOf("therm_measured_temperature","therm_setpoint_temperature").any { metric -> entityId("netatmo",connectionId,listOf("energy",homeId,roomId),metric) in selected }
                }
            } else {
                // Mirrors the module filter in legrand, so targets and rows agree.
                val modules = local.unique(home.opt("modules"),"id"); modules.isNotEmpty() && modules.any { (moduleId, module) ->
                    val type = text(module,"type"); (type in socketTypes || (type in lightTypes && text(module,"appliance_type") == "light")) &&
                        (selected == null || entityId("legrand",connectionId,listOf(homeId,moduleId),"on") in selected || type in socketTypes && entityId("legrand",connectionId,listOf(homeId,moduleId),"power") in selected)
                }
            }
        }.keys.toList()
    }

    /**
     * Rejects a connection id outside the pattern, more than MAX_ITEMS status keys or an invalid
     * key, and oversized texts, before any parsing.
     */
    private fun inputs(connection: String, response: String, others: Map<String,String> = emptyMap()) {
        require(Regex("[A-Za-z0-9_-]{1,128}").matches(connection)) { "Invalid cloud connection identity" }
        require(others.size <= MAX_ITEMS && others.keys.all{ validText(it, 512)}) { "Invalid cloud status identities" }
        // The running total is checked after each snapshot; e.g. a non-empty catalogue plus four
        // full 512 KiB snapshots exceeds 2 MiB.
        var total = byteSize(response); others.values.forEach { total += byteSize(it); require(total <= MAX_TOTAL_BYTES) { "Cloud snapshot byte limit" } }
    }

    /**
     * UTF-8 never needs fewer bytes than UTF-16 chars, so a string longer than the limit in chars
     * is rejected before encoding.
     */
    private fun byteSize(value: String): Int {
        if (value.length > MAX_RESPONSE_BYTES) throw IllegalArgumentException("Cloud response byte limit")
        value.toByteArray(Charsets.UTF_8).size.let { if (it <= MAX_RESPONSE_BYTES) return it }
        throw IllegalArgumentException("Cloud response byte limit")
    }

    private fun document(value: String, allowErrorEnvelope: Boolean = false): JSONObject {
        // Scan for control characters, nesting depth and balance before handing the text to the parser.
        byteSize(value); var depth = 0; var inString = false; var escaped = false
        // Inside strings every character below space is rejected; outside them only tab, CR and LF
        // are allowed.
        for (ch in value) {
            if (ch < ' ' && (inString || ch !in "\t\r\n")) throw IllegalArgumentException("Invalid cloud JSON control character")
            // escaped skips the character after a backslash, so an escaped quote does not end the
            // string and brackets inside strings do not change depth.
            when { inString -> when { escaped -> { escaped = false }; ch == '\\' -> escaped = true; ch == '"' -> inString = false }
                // More than 32 nested arrays or objects throws before the parser runs.
                ch == '"' -> inString = true; ch == '[' || ch == '{' -> { depth++; if (depth > 32) throw IllegalArgumentException("Cloud JSON depth limit") }
                ch == ']' || ch == '}' -> { depth--; if (depth < 0) throw IllegalArgumentException("Invalid cloud JSON") } }
        }
        if (depth != 0 || inString) throw IllegalArgumentException("Invalid cloud JSON")
        // The top value must be an object, and nextClean must reach the end of input, so text such
        // as {}{} is rejected as trailing.
        return try { val tokener = JSONTokener(value); (tokener.nextValue() as? JSONObject ?: throw IllegalArgumentException("Invalid cloud JSON object")).also { if (tokener.nextClean() != (0).toChar()) throw IllegalArgumentException("Trailing cloud JSON") } }
        catch (e: JSONException) { throw IllegalArgumentException("Invalid cloud JSON") }.also {
            // An error key fails unless the caller allowed the envelope; a top-level status must
            // be exactly the string ok, even in an error envelope.
            if (!allowErrorEnvelope && it.has("error")) throw IllegalArgumentException("Cloud API error envelope")
            if (it.has("status") && it.opt("status") != "ok") throw IllegalArgumentException("Cloud API error status")
        }
    }

    private fun objectValue(root: JSONObject, field: String) =
        root.optJSONObject(field) ?: throw IllegalArgumentException("Missing cloud object")

    private fun validText(value: String, maximum: Int): Boolean {
        // Accepts text only when non-blank, at most maximum chars and free of ISO control
        // characters.
        if (value.isBlank() || value.length > maximum) return false; value.forEach { if (it.isISOControl()) return false }; return true
    }

    /**
     * Gives null for missing, non-string or invalid values, so callers treat them as absent.
     */
    private fun text(root: JSONObject, field: String): String? = (root.opt(field) as? String)?.takeIf{validText(it,512)}
    private fun name(root: JSONObject, field: String, fallback: String): String {
        // Control characters are stripped and the result trimmed and cut to 120 chars; a missing,
        // non-string or empty result uses fallback.
        return (root.opt(field) as? String ?: return fallback).filterNot(Char::isISOControl).trim().take(120).ifEmpty{fallback} }
    /**
     * True when the field is absent, null or boolean; false only for another type, so callers
     * check for false separately.
     */
    private fun booleanField(root: JSONObject, field: String) = !root.has(field) || root.isNull(field) || root.opt(field) is Boolean
    private fun number(value: Any?): String? {
        // Only finite numbers pass; they print in plain notation without trailing zeros, e.g.
        // 21.50 as 21.5 and 1000 as 1000. Scale or precision beyond 64, or text over 64 chars,
        // gives null.
        if (value !is Number || !abs(value.toDouble()).isFinite()) return null
        return runCatching { BigDecimal(value.toString()).stripTrailingZeros().let { if (it.scale() in -64..64 && it.precision() <= 64) it.toPlainString().takeIf{s -> s.length <= 64} else null } }.getOrNull()
    }
    /**
     * A number counts as an id only when it renders as up to 20 digits, so 12 gives 12 while -3 or
     * 1.5 give null.
     */
    private fun opaqueId(value: Any?): String? = when (value) {
        is String -> value.takeIf{validText(it,512)}
        is Number -> number(value)?.takeIf{s -> s.all(Char::isDigit) && s.length<=20}
        else -> null
    }
    /**
     * The same provider, connection, identity path and metric always give the same id; binary
     * selects the binary_sensor prefix.
     */
    private fun entityId(provider: String, connection: String, identity: List<String>, metric: String, binary: Boolean = false): String {
        return "${if(binary) "binary_sensor" else "sensor"}.cloud_${provider}_${hash(listOf(provider,connection)+identity+metric)}"
    }
    /**
     * Each part is fed with a 4-byte big-endian length before its UTF-8 bytes, so [ab, c] and [a,
     * bc] hash differently; the result is 64 lowercase hex chars.
     */
    private fun hash(parts: List<String>): String = MessageDigest.getInstance("SHA-256").also { digest ->
        parts.forEach { val bytes = it.toByteArray(Charsets.UTF_8); digest.update(ByteBuffer.allocate(4).putInt(bytes.size).array()); digest.update(bytes) }
    }.digest().joinToString("") { "%02x".format(it.toInt() and 255) }

    /**
     * Per-call state: rows keyed by entity id in insertion order, and count, shared by every
     * objects and energyRooms call on this instance.
     */
    private class Reader(private val provider: String, private val connection: String) {
        private val rows = LinkedHashMap<String,HaDashboardEntity>()
        private var count = 0
        fun objects(raw: Any?, required: Boolean = false): List<JSONObject> {
            // A missing or null array is empty unless required, which throws.
            if (raw == null || raw == JSONObject.NULL) return if(required) throw IllegalArgumentException("Missing cloud array") else emptyList()
            if (raw !is JSONArray || raw.length() > MAX_ITEMS) throw IllegalArgumentException("Invalid cloud array")
            // Elements are counted before non-objects are dropped, so they still use up the item
            // limit.
            count += raw.length(); if (count > MAX_TOTAL_ITEMS) throw IllegalArgumentException("Cloud catalogue item limit")
            return (0 until raw.length()).mapNotNull { raw.opt(it) as? JSONObject }
        }
        /**
         * Entries without a valid key are dropped, and a key seen more than once drops every entry
         * with it, e.g. two homes with id a give no home a. Keys keep first-appearance order.
         */
        fun unique(raw: Any?, field: String, required: Boolean = false, numericIds: Boolean = false): Map<String,JSONObject> =
            objects(raw, required).mapNotNull{(if(numericIds) opaqueId(it.opt(field)) else text(it,field))?.let{key -> key to it}}
                .groupBy({it.first}, {it.second}).filterValues{it.size==1}.mapValues{it.value.single()}
        fun energyRooms(home: JSONObject): Map<String,JSONObject> {
            // Only NATherm1 and NRV modules count as energy modules.
            val energyModules = unique(home.opt("modules"),"id").filterValues{text(it,"type") in setOf("NATherm1","NRV")}.keys
            val rooms = unique(home.opt("rooms"),"id",numericIds=true)
            return rooms.filterValues { room ->
                val ids = room.opt("module_ids") as? JSONArray ?: return@filterValues false
                if (ids.length() > MAX_ITEMS) throw IllegalArgumentException("Cloud room module limit")
                count += ids.length(); if (count > MAX_TOTAL_ITEMS) throw IllegalArgumentException("Cloud catalogue item limit")
                (0 until ids.length()).any{idx -> ids.opt(idx) is String && ids.optString(idx) in energyModules}
            }
        }
        fun measurements(device: JSONObject, identity: List<String>, metrics: List<Metric>, offline: Boolean) {
            val requested = device.opt("data_type")
            // A data_type that is present but not an array skips the device, as does a non-string
            // or over-64-char entry.
            if (requested != null && requested != JSONObject.NULL && requested !is JSONArray) return
            val allowed = if (requested is JSONArray) {
                if (requested.length() > 32) throw IllegalArgumentException("Cloud metric list limit")
                (0 until requested.length()).map{requested.opt(it)}.takeIf{it.all{value -> value is String && value.length <= 64}}?.filterIsInstance<String>()?.toSet() ?: return
            } else emptySet<String>()
            val data = device.optJSONObject("dashboard_data")
            // A non-object dashboard_data skips the device; a missing one leaves every value
            // unknown.
            if (device.has("dashboard_data") && !device.isNull("dashboard_data") && data == null) return
            val deviceType = text(device,"type")
            // The label falls back from module_name to name to type to Netatmo. A metric is kept
            // when data_type lists it, dashboard_data has it, or data_type lists Rain or Wind for
            // its group; e.g. a wind module with data_type [Wind] and no dashboard_data gives four
            // unknown rows.
            val moduleName = name(device,"module_name",name(device,"name",deviceType ?: "Netatmo"))
            (metrics.filter{it.key in allowed || data?.has(it.key) == true || it in rain && "Rain" in allowed || it in wind && "Wind" in allowed }).forEach { metric ->
                add(identity,metric.key,moduleName,number(data?.opt(metric.key)),metric.unit,metric.deviceClass,offline)
            }
        }
        /**
         * The state is unavailable when offline, else the value or unknown, and the value is
         * blanked when offline. A repeated id replaces the earlier row in its original position.
         */
        fun add(identity: List<String>, metric: String, prefix: String, value: String?, unit: String, deviceClass: String, offline: Boolean = false, binary: Boolean = false) {
            val id = entityId(provider,connection,identity,metric,binary)
            rows[id] = HaDashboardEntity(id,"$prefix · $metric",if(offline)"unavailable"else value ?: "unknown", (if(offline)null else value).orEmpty(),unit,deviceClass,true)
            if (rows.size > MAX_ENTITIES) throw IllegalArgumentException("Cloud entity limit")
        }
        /**
         * Rows come back in first insertion order.
         */
        fun result() = rows.values.toList()
    }
}
