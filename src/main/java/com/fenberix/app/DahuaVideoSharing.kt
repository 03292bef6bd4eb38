/*
 * Builds a share intent for a downloaded recording, exposing it through the app's FileProvider
 * with a read grant. The file must exist, be non-empty and carry the generated Fenberix-prefixed
 * name ending in .mp4 or .dav.
 */
package com.fenberix.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

internal object DahuaVideoSharing {
    fun intent(context: Context, file: File): Intent {
        if (!file.isFile || file.length() <= 0L) throw MediaSourceMissingException()
        require(file.name.matches(Regex("Fenberix-[a-f0-9-]+\\.(mp4|dav)")))
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return Intent(Intent.ACTION_SEND)
            .setType(if (file.extension == "mp4") "video/mp4" else "application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .apply { clipData = ClipData.newRawUri("Fenberix", uri) }
    }
}
