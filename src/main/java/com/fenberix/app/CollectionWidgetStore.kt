package com.fenberix.app

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mosaic and events widget state, one encrypted file per widget id in noBackupFilesDir. Every read
 * and write holds ConfigurationAccess.monitor, the lock CollectionWidgetWorker publishes under.
 */
internal class CollectionWidgetStore(private val context: Context) {

    /**
     * Null when nothing is stored. An unreadable file also gives null, so the widget asks to be
     * set up again instead of failing on every redraw.
     */
    fun load(id: Int): CollectionWidgetState? = synchronized(ConfigurationAccess.monitor) {
        runCatching { file(id).read { decode(it) } }.getOrNull()
    }

    fun remove(id: Int) = synchronized(ConfigurationAccess.monitor) {
        AtomicFile(File(context.noBackupFilesDir, fileName(id))).delete()
    }

    /**
     * Starts the widget over on these cameras under a new revision, without items, so work started
     * for the earlier choice cannot write into it.
     */
    fun configure(id: Int, kind: CollectionWidgetKind, choices: List<WidgetChoice>) = synchronized(ConfigurationAccess.monitor) {
        file(id).write(encode(CollectionWidgetState(kind, choices, UUID.randomUUID().toString())))
    }

    /**
     * Writes transform's result only while the stored state still has [revision]; false when the
     * widget is gone or was set up again since.
     */
    fun update(
        id: Int,
        revision: String,
        transform: (CollectionWidgetState) -> CollectionWidgetState
    ): Boolean = synchronized(ConfigurationAccess.monitor) {
        val current = load(id)?.takeIf { it.revision == revision } ?: return false
        file(id).write(encode(transform(current)))
        true
    }

    private fun file(id: Int) =
        EncryptedStoreFile(
            context,
            fileName(id),
            "com.fenberix.app.CollectionWidgets.v1",
            "Fenberix collection widget v1".toByteArray(),
            MAX_STATE_BYTES,
        )

    private fun encode(state: CollectionWidgetState): ByteArray =
        JSONObject()
            .put("version", 1)
            .put("kind", state.kind.name)
            .put("choices", JSONArray(state.choices.map { JSONObject().put("key", it.key).put("name", it.name) }))
            .put("revision", state.revision)
            .put("status", state.status)
            .put("at", state.at)
            .put("items", JSONArray(state.items.map { item ->
                JSONObject()
                    .put("key", item.key)
                    .put("name", item.name)
                    .put("jpeg", item.jpeg?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: JSONObject.NULL)
                    .put("at", item.at)
                    .put("event", item.event?.let(::encodeEvent) ?: JSONObject.NULL)
                    .put("access", item.access)
            }))
            .toString()
            .toByteArray(Charsets.UTF_8)

    /**
     * The thumbnail bitmap is not kept: the item's own jpeg holds the image.
     */
    private fun encodeEvent(event: NativeEvent): JSONObject =
        JSONObject()
            .put("id", event.id)
            .put("camera", event.camera)
            .put("label", event.label)
            .put("objectLabel", event.objectLabel)
            .put("subLabel", event.subLabel ?: JSONObject.NULL)
            .put("time", event.time)
            .put("startTime", event.startTime ?: JSONObject.NULL)
            .put("endTime", event.endTime ?: JSONObject.NULL)
            .put("description", event.description ?: JSONObject.NULL)

    private fun decode(bytes: ByteArray): CollectionWidgetState {
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        require(root.getInt("version") == 1)
        val choices = root.getJSONArray("choices")
        val items = root.getJSONArray("items")
        return CollectionWidgetState(
            CollectionWidgetKind.valueOf(root.getString("kind")),
            (0 until choices.length()).map { index ->
                choices.getJSONObject(index).let { WidgetChoice(it.getString("key"), it.getString("name")) }
            },
            root.getString("revision"),
            root.getString("status"),
            root.getLong("at"),
            (0 until items.length()).map { index ->
                val item = items.getJSONObject(index)
                CollectionWidgetItem(
                    item.getString("key"),
                    item.getString("name"),
                    if (item.isNull("jpeg")) null else Base64.decode(item.getString("jpeg"), Base64.NO_WRAP),
                    item.getLong("at"),
                    if (item.isNull("event")) null else decodeEvent(item.getJSONObject("event")),
                    item.getString("access"),
                )
            },
        )
    }

    private fun decodeEvent(event: JSONObject): NativeEvent {
        fun text(name: String) = if (event.isNull(name)) null else event.getString(name)
        fun number(name: String) = if (event.isNull(name)) null else event.getDouble(name)
        return NativeEvent(
            event.getString("id"),
            event.getString("camera"),
            event.getString("label"),
            event.getString("objectLabel"),
            text("subLabel"),
            event.getString("time"),
            number("startTime"),
            number("endTime"),
            null,
            text("description"),
        )
    }

    companion object {
        /**
         * normalizedWidgetJpeg output stays far below this; the cap bounds each stored image.
         */
        const val MAX_JPEG_BYTES = 256 * 1024

        /**
         * Four images as Base64 plus the choices and events.
         */
        private const val MAX_STATE_BYTES = 2 * 1024 * 1024

        private fun fileName(id: Int) = "collection-widget-$id.enc"

        /**
         * Throws unless [bytes] is a JPEG the widgets may keep and draw: at most MAX_JPEG_BYTES,
         * starting with the JPEG start-of-image marker, and no larger than the 640x360 that
         * normalizedWidgetJpeg produces.
         */
        fun validateJpeg(bytes: ByteArray?) {
            require(bytes != null && bytes.size in 3..MAX_JPEG_BYTES)
            require(bytes[0] == 0xff.toByte() && bytes[1] == 0xd8.toByte() && bytes[2] == 0xff.toByte())
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            require(bounds.outWidth in 1..640 && bounds.outHeight in 1..360)
        }
    }
}
