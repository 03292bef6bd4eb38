/*
 * Downloads one recording into a target, and can be cancelled and closed.
 */
package com.fenberix.app

import java.io.Closeable
import java.io.File

internal interface RecordingVideoClient : Closeable {
    fun download(item: ProviderHistoryItem, target: File): File
    fun cancel()
}
