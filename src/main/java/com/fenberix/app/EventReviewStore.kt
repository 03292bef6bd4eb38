package com.fenberix.app

import android.content.Context

/**
 * Event review notes in one encrypted file whose plaintext is EventReviews.encode(). AppBackup
 * and AppBackupTransaction find the file through [fileName].
 */
class EventReviewStore(context: Context) {
    private val file = EncryptedStoreFile(
        context,
        fileName(context),
        "com.fenberix.app.EventReviews.v1",
        "Fenberix event reviews v1".toByteArray(),
        EventReviews.MAX_BYTES,
    )

    /**
     * Empty when nothing is stored; an unreadable file throws IOException.
     */
    fun load(): EventReviews = synchronized(ConfigurationAccess.monitor) {
        file.read { EventReviews.decode(it) } ?: EventReviews()
    }

    fun update(change: (EventReviews) -> EventReviews): EventReviews = synchronized(ConfigurationAccess.monitor) {
        change(load()).also { file.write(it.encode()) }
    }

    companion object {
        /**
         * A single name in noBackupFilesDir, the folder AppBackupTransaction restores from.
         */
        fun fileName(context: Context): String = "event-reviews.enc"
    }
}
