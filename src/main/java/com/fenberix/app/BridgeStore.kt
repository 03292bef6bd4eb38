package com.fenberix.app

import android.content.Context
import org.json.JSONObject

/**
 * Paired Bridge connections in "bridge-connections.enc". The plaintext is the version-1 envelope
 * {"version": 1, "connections": [...]} written and read by the backup codec (backupBridgeJson,
 * backupReadBridges), so a backup carries exactly what is stored.
 */
class BridgeStore(context: Context) {
    private val file = EncryptedStoreFile(
        context,
        "bridge-connections.enc",
        "com.fenberix.app.Bridge.v1",
        "Fenberix Bridge connections v1".toByteArray(),
        // backupBridgeJson keeps the envelope within 1 MiB less the IV and tag.
        1024 * 1024 - 28,
    )

    fun load(): List<BridgeConnection> = synchronized(ConfigurationAccess.monitor) {
        file.read { plain ->
            val root = backupJson(plain)
            backupKeys(root, setOf("version", "connections"))
            require(root.get("version") == 1)
            backupReadBridges(root.getJSONArray("connections"))
        } ?: emptyList()
    }

    fun save(connections: List<BridgeConnection>) = synchronized(ConfigurationAccess.monitor) {
        file.write(
            JSONObject().put("version", 1).put("connections", backupBridgeJson(connections))
                .toString().toByteArray(Charsets.UTF_8),
        )
    }
}
