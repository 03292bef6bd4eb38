/*
 * Remote backup operations: read the account email, upload bytes, prune given a keep count, and
 * cancel.
 */
package com.fenberix.app

import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException

interface DriveBackupRemote {
    @Throws(IOException::class)
    fun accountEmail(): String

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun upload(bytes: ByteArray)

    @Throws(IOException::class, JSONException::class)
    fun prune(keep: Int)

    fun cancel()
}
