/*
 * Turns the TV's camera-provider setup into UTF-8 JSON bytes and parses such bytes back, checking
 * them strictly. encode picks the lowest format version, from 1 to 4, that can hold the filled-in
 * fields, and writes only the keys that version allows. decode demands exactly that key set and
 * enforces size, count and uniqueness limits. fromPhone reads the stored configuration while
 * holding ConfigurationAccess.monitor. If nothing is stored, it builds a configuration from the
 * phone's separate stores and runs it through encode and then decode, so locally built data gets
 * the same checks as received bytes.
 */
package com.fenberix.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

data class TvConfiguration(
    val frigate: List<FrigateServer>,
    val onvif: List<OnvifSavedCamera>,
    val ha: HomeAssistantConnection?,
    val order: List<String>,
    val hidden: Set<String>,
    val ip: List<IpCamera> = emptyList(),
    val selection: Map<String, Set<String>> = emptyMap(),
    val scrypted: ScryptedConnection? = null,
    val shinobi: ShinobiConnection? = null,
    val includesCompanionProviders: Boolean = false
) {
    /**
     * The generated data-class toString would print tokens and passwords, so this override keeps
     * every field out of logs.
     */
    override fun toString() = "TvConfiguration([redacted])"
    fun encode(): ByteArray {
        // The password key is written only when it is non-empty, and decode reads a missing
        // password as an empty string, so both cases round-trip to the same value.
        val frigateJson = JSONArray(); frigate.forEach { frigateJson.put(JSONObject()
            .put("id", it.id).put("name", it.name).put("url", it.baseUrl).put("user", it.username).put("token", it.token).put("legacy", it.legacy)
            .put("localRoute", it.localRoute?.json()).also { json -> if (it.password.isNotEmpty()) json.put("password", it.password) }) }
        val onvifJson = JSONArray(); onvif.forEach { onvifJson.put(JSONObject()
            .put("id", it.id).put("name", it.name).put("url", it.endpoint).put("user", it.credentials.username).put("password", it.credentials.password).put("profile", it.profileToken)) }
        val haJson = ha?.let { connection -> JSONObject().put("url", connection.baseUrl).put("token", connection.token)
            .put("localRoute", connection.localRoute?.json())
            .put("cameras", JSONArray().also { cameras -> connection.cameras.forEach { cameras.put(JSONObject().put("id", it.entityId).put("name", it.name)) } }) }
        // Example: only IP cameras present gives 2, a non-empty selection gives 3, and a Scrypted
        // connection gives 4 even with an empty selection; a true includesCompanionProviders also
        // forces 4 when both companion connections are null.
        val version = when {
            includesCompanionProviders || scrypted != null || shinobi != null -> 4
            selection.isNotEmpty() -> 3
            ip.isNotEmpty() -> 2
            else -> 1
        }
        val root = JSONObject().put("version", version).put("frigate", frigateJson).put("onvif", onvifJson).put("ha", haJson ?: JSONObject.NULL)
            .put("order", JSONArray(order)).put("hidden", JSONArray(hidden.toList()))
            .also { json -> if (version >= 2) json.put("ip", JSONArray().also { cameras -> ip.forEach { cameras.put(it.json()) } }) }
            .also { json ->
                if (version >= 3) json.put("selection", JSONObject().also { box -> selection.forEach { (server, names) -> box.put(server, JSONArray(names.toList())) } })
            }
            .also { json ->
                if (version == 4) {
                    // In version 4 both keys are always present, as JSON null when unset, because
                    // decode requires them in the exact key set.
                    json.put("scrypted", scrypted?.configurationJson() ?: JSONObject.NULL)
                    json.put("shinobi", shinobi?.configurationJson() ?: JSONObject.NULL)
                }
            }
        // Throws IllegalArgumentException past 512 KiB, the same bound decode checks, so oversized
        // output never leaves encode.
        return root.toString().toByteArray(Charsets.UTF_8).also { require(it.size <= MAX_BYTES) }
    }
    companion object {
        const val MAX_BYTES = 512 * 1024
        /**
         * A stored configuration without companion providers gets Scrypted and Shinobi from their
         * own stores, and the copy keeps the flag false so a later encode still decides the
         * version from the fields.
         */
        fun fromPhone(context: Context): TvConfiguration = synchronized(ConfigurationAccess.monitor) {
            TvProviderStorage.read(context)?.let {
                return@synchronized if (it.includesCompanionProviders) it else it.copy(
                    scrypted = ScryptedStore(context).load(),
                    shinobi = ShinobiStore(context).load(),
                    includesCompanionProviders = false
                )
            }
            // Nothing stored yet: build from the phone's stores, folding the older
            // hidden-camera preferences into the hidden set. The selection stays empty.
            val servers = FrigateServerStore(context).load()
            // Hidden cameras from both older preference files are merged into one set of
            // arrangement keys.
            val legacyHidden = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
                .getStringSet("hiddenSourceCameras", emptySet()).orEmpty().toMutableSet()
            val native = context.getSharedPreferences("fenberix-native", Context.MODE_PRIVATE)
            servers.forEach { server ->
                native.getStringSet("hiddenCameras:${server.baseUrl}", emptySet()).orEmpty().forEach {
                    // Per-server hidden names are turned into keys with the server's base URL, so
                    // equal camera names on two servers stay distinct.
                    legacyHidden += CameraArrangement.key("frigate", server.baseUrl, it)
                }
            }
            // Passing the assembled value through encode and decode applies every validation rule
            // and drops duplicate order and hidden entries; invalid store contents make this throw
            // instead of returning.
            TvConfiguration(
                servers, OnvifCameraStore(context).load(),
                HomeAssistantStore(context).load(), CameraArrangementStore(context).savedOrder(), legacyHidden, IpCameraStore(context).load(), emptyMap(), ScryptedStore(context).load(), ShinobiStore(context).load()
            ).let { decode(it.encode()) }
        }
        fun decode(bytes: ByteArray): TvConfiguration {
            // Two bytes is the shortest possible JSON object, "{}".
            require(bytes.size in 2..MAX_BYTES)
            val root = JSONObject(bytes.toString(Charsets.UTF_8))
            val version = root.getInt("version")
            require(version in 1..4)
            // Any missing or extra key is rejected; for example, a version 2 payload must carry
            // exactly the six base keys plus "ip".
            require(root.keys().asSequence().toSet() == (setOf("version", "frigate", "onvif", "ha", "order", "hidden") + (if (version >= 2) setOf("ip") else emptySet()) + (if (version >= 3) setOf("selection") else emptySet()) + (if (version == 4) setOf("scrypted", "shinobi") else emptySet())))
            val ip = if (version >= 2) {
                val cameras = root.array("ip", 200)
                ArrayList<IpCamera>(cameras.length()).apply { repeat(cameras.length()) { add(IpCamera.decode(cameras.getJSONObject(it))) } }
            } else emptyList()
            require(ip.map { it.id }.distinct().size == ip.size)
            val frigateArray = root.array("frigate", 20)
            val servers = ArrayList<FrigateServer>(frigateArray.length())
            repeat(frigateArray.length()) {
                val item = frigateArray.getJSONObject(it)
                val id = item.text("id", 64)
                // Server ids may hold only ASCII letters, digits and hyphens.
                require(Regex("[a-zA-Z0-9-]+").matches(id))
                val token = item.text("token", 32 * 1024, allowBlank = true)
                require('\n' !in token && '\r' !in token)
                servers += FrigateServer(id, item.text("name", 160), frigateServerUrl(item.text("url", 4096)), item.text("user", 160, allowBlank = true), token, item.getBoolean("legacy"), LocalServerRoute.decode(item.optJSONObject("localRoute")), if (item.has("password")) item.text("password", 4096, allowBlank = true) else "")
            }
            require(servers.map { it.id }.distinct().size == servers.size)
            // At most one server may be legacy, and base URLs must be unique because selection
            // keys refer to servers by base URL.
            require(servers.count { it.legacy } <= 1)
            require(servers.map { it.baseUrl }.distinct().size == servers.size)
            val onvifArray = root.array("onvif", 200)
            val onvif = ArrayList<OnvifSavedCamera>(onvifArray.length())
            repeat(onvifArray.length()) {
                val item = onvifArray.getJSONObject(it)
                // A null profile stays null, while a present profile must be non-blank; the
                // endpoint is normalized through onvifEndpoint to its ASCII form.
                onvif += OnvifSavedCamera(item.text("id", 160), item.text("name", 160), onvifEndpoint(item.text("url", 4096)).toASCIIString(), OnvifCredentials(item.text("user", 160, allowBlank = true), item.text("password", 4096, allowBlank = true)), if (item.isNull("profile")) null else item.text("profile", 512))
            }
            require(onvif.map { it.id }.distinct().size == onvif.size)
            val connection = if (root.isNull("ha")) null else root.getJSONObject("ha").let { item ->
                val cameraArray = item.array("cameras", 200)
                val cameras = ArrayList<HomeAssistantCamera>(cameraArray.length())
                repeat(cameraArray.length()) {
                    val camera = cameraArray.getJSONObject(it)
                    val entity = camera.text("id", 255)
                    require(validHomeAssistantCamera(entity))
                    cameras += HomeAssistantCamera(entity, camera.text("name", 160), true)
                }
                require(cameras.map { camera -> camera.entityId }.distinct().size == cameras.size)
                HomeAssistantConnection(homeAssistantBaseUrl(item.text("url", 4096)), item.text("token", 32 * 1024).also { value -> require('\r' !in value && '\n' !in value) }, cameras, LocalServerRoute.decode(item.optJSONObject("localRoute")))
            }
            // This runs after the servers are decoded because each key must match a decoded
            // server's base URL; the limit of 20 matches the server limit.
            val selection = if (version < 3) emptyMap<String, Set<String>>() else root.getJSONObject("selection").let { box ->
                require(box.length() <= 20)
                buildMap {
                    box.keys().forEach { key ->
                        require(servers.any { it.baseUrl == key })
                        val names = box.strings(key).toSet()
                        // Each selected server needs at least one name, and every name must be
                        // non-blank, at most 512 characters and free of control characters below
                        // U+0020.
                        require(names.isNotEmpty() && names.all { name -> name.isNotBlank() && name.length <= 512 && name.none { character -> character.code < 0x20 } })
                        put(key, names)
                    }
                }
            }
            // includesCompanionProviders is true exactly for version 4, so re-encoding a decoded
            // version 4 payload yields version 4 again.
            return TvConfiguration(
                servers, onvif, connection, root.strings("order"), root.strings("hidden").toSet(), ip, selection,
                if (version == 4 && !root.isNull("scrypted")) decodeScryptedConfiguration(root.getJSONObject("scrypted")) else null,
                if (version == 4 && !root.isNull("shinobi")) decodeShinobiConfiguration(root.getJSONObject("shinobi")) else null,
                version == 4
            )
        }
        /**
         * The limit counts UTF-16 chars, NUL is always rejected, and blank values pass only when
         * allowBlank is set.
         */
        private fun JSONObject.text(key: String, maximum: Int, allowBlank: Boolean = false) =
            getString(key).also { require(it.length <= maximum && (allowBlank || it.isNotBlank()) && '\u0000' !in it) }
        private fun JSONObject.array(key: String, maximum: Int) = getJSONArray(key).also { require(it.length() <= maximum) }
        /**
         * Each entry is checked before duplicates are removed, and the first occurrence keeps its
         * position, which matters for the camera order.
         */
        private fun JSONObject.strings(key: String): List<String> {
            val array = array(key, 500)
            return (0 until array.length()).map {
                array.getString(it).also { value -> require(value.length <= 4096) }
            }.distinct()
        }
    }
}
