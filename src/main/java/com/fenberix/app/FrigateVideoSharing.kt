/*
 * Builds an ACTION_SEND intent that shares one local MP4 through the app's FileProvider with a
 * read grant. A missing or empty file raises MediaSourceMissingException and any other extension
 * fails require; in demo mode the URI is built from a fresh package context.
 */
package com.fenberix.app

import android.content.ClipData
import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File

internal object FrigateVideoSharing {
    fun intent(context: Context, file: File): Intent {
        if (!file.isFile || file.length() <= 0) throw MediaSourceMissingException()
        require(file.extension == "mp4")
        val displayContext = if (DemoMode.active) context.createPackageContext(context.packageName, 0)
            else context
        val uri = FileProvider.getUriForFile(
            displayContext,
            "${context.packageName}.fileprovider", file
        )
        // The URI is placed in clipData as well as EXTRA_STREAM, so FLAG_GRANT_READ_URI_PERMISSION
        // applies to it.
        return Intent(Intent.ACTION_SEND).setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .apply { clipData = ClipData.newRawUri("Fenberix", uri) }
    }
}
