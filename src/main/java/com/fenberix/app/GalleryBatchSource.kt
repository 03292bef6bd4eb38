/*
 * Per-item media source: current() rechecks access, download() writes one file into a given
 * directory, and cancel() interrupts it.
 */
package com.fenberix.app

import java.io.Closeable
import java.io.File
import java.io.IOException

internal interface GalleryBatchSource : Closeable {
    fun current(): Boolean
    @Throws(IOException::class)
    fun download(directory: File): File
    fun cancel()
}
