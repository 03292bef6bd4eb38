/*
 * Writes a diagnostic report into the app cache as a JSON file and returns an ACTION_SEND intent
 * that shares it through FileProvider with read access granted.
 */
package com.fenberix.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

object DiagnosticSharing {
  @Throws(IOException::class)
  fun intent(context: Context, report: String): Intent {
    val directory = File(context.cacheDir, "diagnostics").apply { mkdirs() }
    // Earlier reports are deleted first, so only the newest file remains; listFiles returns null
    // if the directory could not be created.
    directory.listFiles()?.forEach { it.delete() }
    val file = File(directory, "Fenberix-diagnostic.json").apply { writeText(report) }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    return Intent(Intent.ACTION_SEND).setType("application/json")
      .putExtra(Intent.EXTRA_STREAM, uri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply {
        // Attaching the URI as ClipData as well makes the read-permission flag apply to it.
        clipData = ClipData.newRawUri("Fenberix diagnostic", uri)
      }
  }
}
