/*
 * IOException signalling that Google Drive needs authorization, carrying an HTTP status that
 * defaults to 401.
 */
package com.fenberix.app

import java.io.IOException
import java.net.HttpURLConnection

class DriveBackupAccessException(val status: Int = HttpURLConnection.HTTP_UNAUTHORIZED) : IOException("Google Drive authorization required")
