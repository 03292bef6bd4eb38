/*
 * Copies a local media file into a document that lives outside the app. It checks cancellation and
 * size around the copy and deletes the destination if anything fails. The Context overload
 * validates the URI and passes the open and cleanup callbacks to the core writer. The
 * sameSavedVideoAccess overloads decide whether a saved camera or Frigate server still has the
 * same access details as its current version.
 */
package com.fenberix.app

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.IOException
import java.io.OutputStream

private fun checkActive(cancelled: () -> Boolean) {
    if (cancelled() || Thread.currentThread().isInterrupted) throw IOException("Cancelled")
}

internal fun writeMediaDocument(
    source: File,
    limit: Long,
    cancelled: () -> Boolean,
    open: () -> OutputStream?,
    removeCreatedDocument: () -> Unit,
    progress: (MediaTransferProgress) -> Unit = {},
) {
    try {
        checkActive(cancelled)
        val length = source.length()
        // A missing file reports length 0, so both absent and empty sources raise
        // MediaSourceMissingException, while a source longer than limit falls through to the
        // IOException on the next line.
        if (!source.isFile || length <= 0L) throw MediaSourceMissingException()
        if (length !in 1..limit) throw IOException("Invalid media source")
        source.inputStream().use { input ->
            open()?.use { output ->
                copyMediaBytes(input, output, length, limit, cancelled, progress = progress)
            } ?: throw IOException("No destination")
        }
        // A second check catches a cancel that arrives just as the copy finishes, so the partly
        // finished document is still removed.
        checkActive(cancelled)
    } catch (error: Throwable) {
        // Best-effort cleanup of the destination document on any failure.
        runCatching { removeCreatedDocument() }
        // The original error, including a cancellation, reaches the caller unchanged, and any
        // failure during cleanup is swallowed.
        throw error
    }
}

internal fun removeCreatedMediaDocument(context: Context, uri: Uri) {
    runCatching {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return
        val authority = uri.authority ?: return
        // Non-document URIs and authorities that start with the app's package name are never
        // deleted. Because runCatching is inline, these returns exit the whole function.
        if (authority.startsWith(context.packageName) || !DocumentsContract.isDocumentUri(context, uri)) return
        DocumentsContract.deleteDocument(context.contentResolver, uri)
    }
}

internal fun writeMediaDocument(
    context: Context,
    uri: Uri,
    source: File,
    limit: Long,
    progress: (MediaTransferProgress) -> Unit = {},
    cancelled: () -> Boolean,
) {
    if (!(
            uri.scheme == ContentResolver.SCHEME_CONTENT &&
                !uri.authority.isNullOrEmpty() &&
                !uri.authority.orEmpty().startsWith(context.packageName)
            )
    ) throw IOException("Invalid document destination")
    writeMediaDocument(
        source = source,
        limit = limit,
        cancelled = cancelled,
        open = { context.contentResolver.openOutputStream(uri, "wt") },
        removeCreatedDocument = { removeCreatedMediaDocument(context, uri) },
        progress = progress,
    )
}

internal fun sameSavedVideoAccess(
    saved: ProviderCamera,
    current: ProviderCamera?,
): Boolean = current?.let { target ->
    saved.key == target.key && saved.qualifiedId == target.qualifiedId &&
        when {
            saved.dahua != null -> sameIpCameraAccess(saved.dahua, target.dahua)
            saved.reolink != null -> sameIpCameraAccess(saved.reolink, target.reolink)
            saved.shinobi != null -> saved.shinobi.let { shinobi ->
                val other = target.shinobi
                other != null &&
                    other.endpoint == shinobi.endpoint &&
                    other.token == shinobi.token &&
                    other.certificatePin == shinobi.certificatePin &&
                    other.group == shinobi.group &&
                    other.historyEnabled
            }
            saved.scrypted != null -> saved.scrypted.let { scrypted ->
                val other = target.scrypted
                other != null &&
                    other.endpoint == scrypted.endpoint &&
                    other.token == scrypted.token &&
                    other.certificatePin == scrypted.certificatePin
            }
            else -> false
        }
} ?: false

internal fun sameSavedVideoAccess(
    saved: FrigateServer,
    current: FrigateServer?,
): Boolean = current != null && current.id == saved.id &&
    current.baseUrl == saved.baseUrl &&
    current.username == saved.username && current.token == saved.token &&
    current.legacy == saved.legacy && current.localRoute == saved.localRoute
