/*
 * Manages JPEG snapshots and MP4 clips for one camera in a private directory named after the
 * SHA-256 hex of the camera id. A writer gets a random .part file from pending, fills it and hands
 * it to complete, which checks the content and renames it to a Fenberix-uuid name; snapshot runs
 * this sequence for a Bitmap. find, list, mime, share and view accept only such completed files
 * lying directly in the directory, and share and view build FileProvider intents that grant read
 * access. Construction also deletes stale partial files.
 */
package com.fenberix.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

class IpLiveMediaStore(
    private val context: Context,
    cameraId: String,
) {
    /**
     * Any camera id becomes one path component of 64 hex characters.
     */
    private val cameraKey =
        MessageDigest.getInstance("SHA-256")
            .digest(cameraId.toByteArray())
            .joinToString("") { "%02x".format(it) }
    internal val directory =
        File(File(context.filesDir, "ip-live-media"), cameraKey).apply {
            // Throws IllegalStateException if the directory neither exists nor can be created.
            check(isDirectory || mkdirs())
        }
    private val filename = Regex("Fenberix-[a-f0-9-]+\\.(jpg|mp4)")
    private val pendingName =
        Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-" +
            "[a-f0-9]{4}-[a-f0-9]{12}\\.part")

    // Removes partial files left behind for more than a day.
    init {
        // The cutoff is 86,400,000 ms ago. Only matching regular files directly in the directory
        // and older than that are deleted, so recent partial files stay.
        val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1_000
        directory.listFiles().orEmpty()
            .filter {
                (
                    pendingName.matches(it.name) ||
                        it.name.matches(
                            Regex("ip-live-(?:samples-)?[a-zA-Z0-9]+\\.partial"),
                        )
                    ) &&
                    it.isFile &&
                    it.canonicalFile == File(directory.canonicalFile, it.name) &&
                    it.lastModified() < cutoff
            }
            .forEach { it.delete() }
    }

    @Throws(MediaStorageException::class)
    fun pending(): File {
        // Throws when free space is below MEDIA_STORAGE_RESERVE. The returned file is only named
        // here, not created.
        if (directory.usableSpace < MEDIA_STORAGE_RESERVE) {
            throw MediaStorageException()
        }
        return File(directory, UUID.randomUUID().toString() + ".part")
    }

    @Throws(IOException::class)
    fun complete(pending: File, extension: String): File {
        // The pending file must be a non-empty, UUID-named .part file directly in this directory,
        // and the extension must be jpg or mp4; otherwise IllegalArgumentException is thrown.
        require(
            extension in setOf("jpg", "mp4") &&
                pending.parentFile?.canonicalFile == directory.canonicalFile &&
                pending.isFile &&
                pending.length() > 0 &&
                pendingName.matches(pending.name) &&
                pending.canonicalFile ==
                    File(directory.canonicalFile, pending.name))
        val file = File(
            directory,
            "Fenberix-${UUID.randomUUID()}.$extension",
        )
        try {
            if (extension == "mp4") validateMp4File(pending)
            else {
                // Decoding only the bounds reads the header without allocating pixels. The limits
                // are 8192 per side and 16,777,216 pixels in total, so 4096x4096 passes and
                // 8192x4096 fails.
                val bounds = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeFile(pending.absolutePath, bounds)
                check(
                    bounds.outMimeType == "image/jpeg" &&
                        bounds.outWidth in 1..8192 &&
                        bounds.outHeight in 1..8192 &&
                        bounds.outWidth.toLong() *
                            bounds.outHeight <= 16_777_216,
                ) { "Invalid image" }
            }
            checkMediaCopyActive { false }
            check(pending.renameTo(file))
            return file
        } catch (failure: Exception) {
            // On any failure both the pending and the target file are deleted before rethrowing,
            // so neither is left behind.
            pending.delete()
            file.delete()
            throw failure
        }
    }

    @Throws(IOException::class)
    fun snapshot(bitmap: Bitmap): File {
        val pending = pending()
        return try {
            pending.outputStream().use {
                check(
                    bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        95,
                        it,
                    ),
                )
                // Syncing the descriptor makes sure the JPEG bytes reach storage before they are
                // checked and renamed.
                it.fd.sync()
            }
            complete(pending, "jpg")
        } finally {
            // After a successful rename this finds nothing to delete; if compressing fails, it
            // removes the leftover part file.
            pending.delete()
        }
    }

    /**
     * Returns null unless the name matches the Fenberix pattern and is a non-empty regular file
     * directly in this directory.
     */
    fun find(name: String?) = name
        ?.takeIf(filename::matches)
        ?.let { File(directory, it) }
        ?.takeIf {
            it.isFile &&
                it.length() > 0 &&
                it.canonicalFile == File(directory.canonicalFile, it.name)
        }

    /**
     * Newest first by modification time. Entries that fail find's checks are skipped.
     */
    fun list() = (directory.listFiles().orEmpty()
        .mapNotNull { find(it.name) })
        .sortedByDescending(File::lastModified)

    /**
     * The file must be the one find returns for its own name, or IllegalArgumentException is
     * thrown. Any extension other than jpg maps to video/mp4.
     */
    fun mime(file: File): String =
        (find(file.name)?.canonicalFile == file.canonicalFile)
        .let { require(it); if (file.extension == "jpg") "image/jpeg" else "video/mp4"
        }

    /**
     * The stream URI is repeated as ClipData, so the read-grant flag also covers it.
     */
    fun share(file: File) = Intent(Intent.ACTION_SEND)
        .setType(mime(file))
        .putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file,
            ),
        )
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .also { intent ->
            intent.clipData =
                ClipData.newRawUri(
                    "Fenberix",
                    intent.getParcelableExtra(Intent.EXTRA_STREAM)!!,
                )
        }

    fun view(file: File) = Intent(Intent.ACTION_VIEW)
        .setDataAndType(
            FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file,
            ),
            mime(file),
        )
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
