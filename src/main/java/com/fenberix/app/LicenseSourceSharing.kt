/*
 * Maps a few notice files to bundled source-kit ZIP assets and shares the matching one. intent
 * copies the asset into cache/license-sources through a temp file, then wraps it in a FileProvider
 * content URI on an ACTION_SEND intent. action returns null for notices without an asset.
 * Otherwise it returns a callback that builds the intent on a background thread and, back on the
 * UI thread, opens a chooser or shows a failure toast.
 */
package com.fenberix.app

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Copies bundled source kits into the cache and shares them as a ZIP. */
object LicenseSourceSharing{
    /**
     * Notices not listed here map to null, which intent rejects and action turns into a hidden
     * control.
     */
    fun assetForNotice(notice:String)=when(notice){
        "webrtc-notice.txt"->"copyright-sources/webrtc-150.7871.01-eigen-source-kit.zip"
        "okhttp-4.12.0-psl.txt"->"copyright-sources/okhttp-4.12.0-psl-source-kit.zip"
        "dhav-validator.txt"->"copyright-sources/dhav-validator-source.zip"
        else->null
    }

    @Throws(IOException::class)
    fun intent(context:Context, notice:String):Intent{
        // requireNotNull throws IllegalArgumentException; action's runCatching turns that into the
        // failure toast.
        val asset=requireNotNull(assetForNotice(notice)){"No bundled source for this notice"}
        val directory=File(context.cacheDir,"license-sources")
        check(directory.isDirectory || directory.mkdirs()){"Cannot prepare source export"}
        // The shared file keeps the asset's last path segment, for example
        // dhav-validator-source.zip.
        val shared=File(directory,asset.substringAfterLast('/'))
        // The copy is written to a temp file and then renamed, so the shared name only ever points
        // at a finished copy. The finally block deletes the temp file if the copy or the rename
        // failed.
        File.createTempFile("source-",".zip",directory).run{
            try{
                context.assets.open(asset).use{input->FileOutputStream(this).use(input::copyTo)}
                check(renameTo(shared)){"Cannot finish source export"}
            } finally{ delete() }
        }
        // The authority must match a FileProvider declared as packageName plus .fileprovider, and
        // that provider must expose the cache subdirectory.
        val uri=FileProvider.getUriForFile(context,"${context.packageName}.fileprovider",shared)
        // The read grant and the URI go on the ACTION_SEND intent itself, not only on the chooser.
        return Intent(Intent.ACTION_SEND).setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM,uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply{
                clipData=ClipData.newRawUri(shared.name,uri)
            }
    }

    /** Null hides the control for ordinary notices. */
    fun action(owner:Activity, notice:String):(()->Unit)?=notice.takeIf{assetForNotice(it)!=null}?.let{
        {
            // The asset copy does file I/O, so it runs on its own named thread instead of the UI
            // thread.
            Thread({
                runCatching{intent(owner,it)}.let{result->owner.runOnUiThread{
                    // If the activity is finishing or destroyed, the chooser is skipped and so is
                    // the failure toast.
                    if(!owner.isFinishing && !owner.isDestroyed)
                        // The toast appears when building the intent failed or when startActivity
                        // threw.
                        result.getOrNull()
                            ?.let{intent->runCatching{owner.startActivity(
                                Intent.createChooser(intent,owner.getString(R.string.license_source_export))
                            )}}?.takeIf{chooser->chooser.isSuccess}
                            ?:Toast.makeText(owner,R.string.license_source_export_failed,Toast.LENGTH_LONG).show()
                }}
            },"license-source-export").start()
        }
    }
}
