package com.fenberix.app

import android.content.Context
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single-camera widget state, one encrypted file per widget id in noBackupFilesDir, and the
 * cameras of pin requests still waiting for their callback. Every read and write holds
 * ConfigurationAccess.monitor, so the read-modify-write steps of the provider and the worker never
 * interleave.
 */
internal class CameraWidgetStore(private val context: Context) {

    /**
     * Null when nothing is stored. An unreadable file also gives null, so the widget asks to be
     * set up again instead of failing on every redraw.
     */
    fun load(id: Int): CameraWidgetState? = synchronized(ConfigurationAccess.monitor) {
        runCatching { file(id).read { decode(it) } }.getOrNull()
    }

    fun remove(id: Int) = synchronized(ConfigurationAccess.monitor) {
        AtomicFile(File(context.noBackupFilesDir, fileName(id))).delete()
    }

    /**
     * Starts the widget over on this camera under a new revision, without an image.
     */
    fun configure(id: Int, key: String, name: String) = synchronized(ConfigurationAccess.monitor) {
        file(id).write(encode(CameraWidgetState(key, name, UUID.randomUUID().toString())))
    }

    /**
     * Writes transform's result only while the stored state still has [revision]; false when the
     * widget is gone or was configured again since.
     */
    fun update(
        id: Int,
        revision: String,
        transform: (CameraWidgetState) -> CameraWidgetState
    ): Boolean = synchronized(ConfigurationAccess.monitor) {
        val current = load(id)?.takeIf { it.revision == revision } ?: return false
        file(id).write(encode(transform(current)))
        true
    }

    /**
     * Remembers the camera of a pin request and returns the token its callback carries. Only the
     * newest MAX_PENDING requests are kept; an unreadable list is started afresh.
     */
    fun pending(key: String, name: String): String = synchronized(ConfigurationAccess.monitor) {
        val token = UUID.randomUUID().toString()
        writePending((readPending() + (token to CameraWidgetPending(key, name))).takeLast(MAX_PENDING))
        token
    }

    /**
     * Each token is handed out once: its entry is dropped as it is taken.
     */
    fun takePending(token: String): CameraWidgetPending? = synchronized(ConfigurationAccess.monitor) {
        val entries = readPending()
        val match = entries.firstOrNull { it.first == token } ?: return null
        writePending(entries - match)
        match.second
    }

    private fun file(id: Int) =
        EncryptedStoreFile(context, fileName(id), ALIAS, "Fenberix camera widget v1".toByteArray(), MAX_STATE_BYTES)

    private fun pendingFile() =
        EncryptedStoreFile(context, "camera-widget-pins.enc", ALIAS, "Fenberix camera widget pins v1".toByteArray(), MAX_PENDING_BYTES)

    private fun readPending(): List<Pair<String, CameraWidgetPending>> = runCatching {
        pendingFile().read { bytes ->
            val array = JSONArray(String(bytes, Charsets.UTF_8))
            (0 until array.length()).map { index ->
                val entry = array.getJSONObject(index)
                entry.getString("token") to CameraWidgetPending(entry.getString("key"), entry.getString("name"))
            }
        }
    }.getOrNull().orEmpty()

    private fun writePending(entries: List<Pair<String, CameraWidgetPending>>) =
        pendingFile().write(
            JSONArray(entries.map { (token, pending) ->
                JSONObject().put("token", token).put("key", pending.key).put("name", pending.name)
            }).toString().toByteArray(Charsets.UTF_8)
        )

    private fun encode(state: CameraWidgetState): ByteArray =
        JSONObject()
            .put("version", 1)
            .put("key", state.key)
            .put("name", state.name)
            .put("revision", state.revision)
            .put("status", state.status)
            .put("at", state.at)
            .put("jpeg", state.jpeg?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: JSONObject.NULL)
            .toString()
            .toByteArray(Charsets.UTF_8)

    private fun decode(bytes: ByteArray): CameraWidgetState {
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        require(root.getInt("version") == 1)
        return CameraWidgetState(
            root.getString("key"),
            root.getString("name"),
            root.getString("revision"),
            root.getString("status"),
            root.getLong("at"),
            if (root.isNull("jpeg")) null else Base64.decode(root.getString("jpeg"), Base64.NO_WRAP)
        )
    }

    companion object {
        private const val ALIAS = "com.fenberix.app.CameraWidgets.v1"
        private const val MAX_PENDING = 8
        private const val MAX_PENDING_BYTES = 128 * 1024
        /**
         * Room for one widget JPEG of up to CollectionWidgetStore.MAX_JPEG_BYTES as Base64, plus
         * the fields; a larger state fails to write.
         */
        private const val MAX_STATE_BYTES = 512 * 1024

        private fun fileName(id: Int) = "camera-widget-$id.enc"
    }
}
