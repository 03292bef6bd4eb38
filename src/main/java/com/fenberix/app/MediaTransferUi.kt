/*
 * Turns transfer progress and failures into localized text. Progress shows a percentage when
 * MediaTransferProgress gives one and a short formatted byte count otherwise, with separate
 * wording for saving and downloading.
 */
package com.fenberix.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.text.format.Formatter

fun mediaTransferText(context: Context, value: MediaTransferProgress, saving: Boolean): String {
    val percent = value.percent
    return if (percent != null) context.getString(
        if (saving) R.string.media_transfer_save_percent else R.string.media_transfer_download_percent,
        percent
    ) else context.getString(
        if (saving) R.string.media_transfer_save_bytes else R.string.media_transfer_download_bytes,
        Formatter.formatShortFileSize(context, value.bytes)
    )
}

/**
 * Returns a string resource ID. It searches the exceptions from connectionFailureCauses in a fixed
 * order, so an unavailable-recording cause wins over a storage cause. Anything unmatched goes to
 * connectionFailureMessage together with the fallback.
 */
fun mediaTransferFailureMessage(error: Throwable, fallback: Int): Int {
    val causes = connectionFailureCauses(error)
    return when {
        causes.any { it is FrigateRecordingUnavailableException } ->
            R.string.media_transfer_no_recordings
        causes.any { it is MediaSourceMissingException } -> R.string.media_transfer_missing
        causes.any { it is MediaStorageException } -> R.string.media_transfer_storage
        causes.any { it is ActivityNotFoundException } ->
            R.string.media_transfer_no_application
        else -> connectionFailureMessage(error, fallback)
    }
}
