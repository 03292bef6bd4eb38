/*
 * Converts Scrypted and Shinobi connection settings to and from JSON, with each provider's encoder
 * and decoder agreeing on key names. The decoders use the strict org.json getters, so a missing or
 * mistyped key throws JSONException instead of falling back to a default.
 */
package com.fenberix.app

import org.json.JSONArray
import org.json.JSONObject

fun ScryptedConnection.configurationJson(): JSONObject {
    val camJson = JSONArray()
    cameras.forEach { cam ->
        camJson.put(
            JSONObject()
                .put("id", cam.id).put("name", cam.name).put("available", cam.available)
                .put("snapshot", cam.canSnapshot).put("stream", cam.canStream)
        )
    }
    return JSONObject()
        .put("endpoint", endpoint).put("token", token).put("pin", certificatePin)
        .put("cameras", camJson)
}
fun decodeScryptedConfiguration(root: JSONObject): ScryptedConnection {
    val camJson = root.getJSONArray("cameras")
    // Caps the decoded camera list at 200, so a longer array throws IllegalArgumentException
    // before any camera is built.
    require(camJson.length() <= 200)
    // Rebuilds each camera from the keys that configurationJson writes, and an array element that
    // is not an object makes getJSONObject throw.
    return ScryptedConnection(root.getString("endpoint"), root.getString("token"), root.getString("pin"),
        (0 until camJson.length()).map { i -> val c = camJson.getJSONObject(i); ScryptedCamera(c.getString("id"), c.getString("name"), c.getBoolean("available"), c.getBoolean("snapshot"), c.getBoolean("stream")) })
}
fun ShinobiConnection.configurationJson(): JSONObject {
    val camJson = JSONArray()
    cameras.forEach { cam ->
        camJson.put(
            JSONObject()
                .put("id", cam.id).put("name", cam.name).put("stream", cam.canStream)
        )
    }
    // Shinobi keeps its history and controls flags at the connection level, and its cameras carry
    // only id, name and stream.
    return JSONObject()
        .put("endpoint", endpoint).put("token", token).put("group", group)
        .put("pin", certificatePin)
        .put("history", historyEnabled).put("controls", controlsEnabled).put("cameras", camJson)
}
fun decodeShinobiConfiguration(root: JSONObject): ShinobiConnection {
    val camJson = root.getJSONArray("cameras")
    require(camJson.length() <= 200)
    return ShinobiConnection(root.getString("endpoint"), root.getString("token"),
        root.getString("group"), root.getString("pin"),
        (0 until camJson.length()).map { i -> val c = camJson.getJSONObject(i); ShinobiCamera(c.getString("id"), c.getString("name"), c.getBoolean("stream")) },
        root.getBoolean("history"), root.getBoolean("controls"))
}
