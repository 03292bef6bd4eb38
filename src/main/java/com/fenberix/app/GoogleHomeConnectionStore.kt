package com.fenberix.app

import android.content.Context

/**
 * The saved Google Home source in "google-home.enc", kept and keyed like the other encrypted
 * stores (EncryptedStoreFile). The plaintext is the JSON that GoogleHomeConnection.decode reads.
 */
internal class GoogleHomeConnectionStore(context: Context) {
    private val file = EncryptedStoreFile(
        context,
        "google-home.enc",
        "com.fenberix.app.GoogleHome.v1",
        "Fenberix Google Home connection v1".toByteArray(),
        64 * 1024,
    )

    /** Null when nothing is saved; a file that cannot be read throws rather than reading as none. */
    fun load(): GoogleHomeConnection? = synchronized(ConfigurationAccess.monitor) {
        file.read { plain -> GoogleHomeConnection.decode(backupJson(plain, 64 * 1024)) }
    }
}
