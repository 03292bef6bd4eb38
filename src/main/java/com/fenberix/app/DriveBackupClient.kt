package com.fenberix.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The Drive REST calls of the backup, made with an access token from GoogleDriveAccess (scopes
 * drive.appdata and userinfo.email). Backups are files in the app's hidden appDataFolder, named
 * like the local backups ("Fenberix-yyyyMMdd-HHmmss.fenberix"). 401 and 403 answers throw
 * DriveBackupAccessException, other failures IOException. [api] is the Google APIs origin; the JVM
 * setting "fenberix.driveApi" points it elsewhere (the Drive stand-in, stubs/drive/drive_server.py).
 */
internal class DriveBackupClient(
    private val token: String,
    private val api: String = System.getProperty("fenberix.driveApi") ?: "https://www.googleapis.com",
) : DriveBackupRemote {
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        // The bearer token must not follow a redirect to another origin.
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor(DemoMode.networkGuard)
        .build()
    @Volatile private var cancelled = false

    /** The signed-in account's address, from the userinfo endpoint. */
    @Throws(IOException::class)
    override fun accountEmail(): String = try {
        json(call(Request.Builder().url(url("oauth2/v3/userinfo")))).getString("email")
            .takeIf { it.isNotBlank() } ?: throw IOException("Drive account without address")
    } catch (_: JSONException) {
        throw IOException("Invalid Drive account answer")
    }

    /** The backups in appDataFolder, newest first. */
    @Throws(IOException::class, JSONException::class)
    fun list(): List<DriveBackupFile> {
        val files = json(call(Request.Builder().url(url("drive/v3/files") {
            addQueryParameter("spaces", "appDataFolder")
            addQueryParameter("q", "trashed = false")
            addQueryParameter("orderBy", "createdTime desc")
            addQueryParameter("pageSize", "1000")
            addQueryParameter("fields", "files(id,name,createdTime,size)")
        }))).getJSONArray("files")
        return List(files.length()) { index ->
            val file = files.getJSONObject(index)
            // Drive sends size as a decimal string.
            DriveBackupFile(file.getString("id"), file.getString("name"), file.getString("createdTime"), file.optString("size").toLongOrNull() ?: 0L)
        }
    }

    /**
     * Uploads one backup in a single multipart request; the stored file's size and MD5 must match
     * what was sent, else the copy is removed and the upload fails.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    override fun upload(bytes: ByteArray) {
        val name = "Fenberix-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())}.fenberix"
        val metadata = JSONObject().put("name", name).put("parents", JSONArray().put("appDataFolder"))
        val body = MultipartBody.Builder().setType("multipart/related".toMediaType())
            .addPart(metadata.toString().toRequestBody("application/json; charset=UTF-8".toMediaType()))
            .addPart(bytes.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        val stored = json(call(Request.Builder().url(url("upload/drive/v3/files") {
            addQueryParameter("uploadType", "multipart")
            addQueryParameter("fields", "id,size,md5Checksum")
        }).post(body)))
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        if (stored.optString("size") != bytes.size.toString() || !stored.optString("md5Checksum").equals(md5, ignoreCase = true)) {
            runCatching { delete(stored.getString("id")) }
            throw IOException("Drive upload does not match the backup")
        }
    }

    /** Deletes all but the [keep] newest backups. */
    @Throws(IOException::class, JSONException::class)
    override fun prune(keep: Int) {
        require(keep >= 1)
        list().drop(keep).forEach { delete(it.id) }
    }

    /** The content of one backup, at most 16 MiB (the size BackupCipher accepts). */
    @Throws(IOException::class)
    fun download(id: String): ByteArray = call(Request.Builder().url(url("drive/v3/files/${fileId(id)}") {
        addQueryParameter("alt", "media")
    })).use { response -> bounded(response, MAX_BACKUP_BYTES) }

    /** Cancels the request in flight and refuses later ones. */
    override fun cancel() {
        cancelled = true
        http.dispatcher.cancelAll()
        http.connectionPool.evictAll()
    }

    /** [cancel] off the calling thread, for the main thread, where closing sockets is not allowed. */
    fun cancelAsync() {
        cancelled = true
        thread(name = "drive-backup-cancel", isDaemon = true) { cancel() }
    }

    @Throws(IOException::class)
    private fun delete(id: String) {
        call(Request.Builder().url(url("drive/v3/files/${fileId(id)}")).delete()).close()
    }

    private fun url(path: String, query: HttpUrl.Builder.() -> Unit = {}): HttpUrl =
        "${api.trimEnd('/')}/$path".toHttpUrl().newBuilder().apply(query).build()

    /** Drive ids are URL-safe letters, digits, '-' and '_'; anything else never reaches a path. */
    private fun fileId(id: String): String {
        if (!Regex("[A-Za-z0-9_-]{1,256}").matches(id)) throw IOException("Invalid Drive file id")
        return id
    }

    /** Runs the request with the bearer token; the answer is open and successful. */
    @Throws(IOException::class)
    private fun call(request: Request.Builder): Response {
        if (cancelled) throw IOException("Drive request cancelled")
        val response = http.newCall(request.header("Authorization", "Bearer $token").build()).execute()
        if (response.isSuccessful) return response
        response.close()
        if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED || response.code == HttpURLConnection.HTTP_FORBIDDEN) {
            throw DriveBackupAccessException(response.code)
        }
        throw IOException("Drive HTTP ${response.code}")
    }

    @Throws(IOException::class)
    private fun json(response: Response): JSONObject = response.use {
        try {
            JSONObject(String(bounded(it, MAX_JSON_BYTES), Charsets.UTF_8))
        } catch (_: JSONException) {
            throw IOException("Invalid Drive answer")
        }
    }

    @Throws(IOException::class)
    private fun bounded(response: Response, maximum: Int): ByteArray {
        val body = response.body ?: throw IOException("Empty Drive answer")
        if (body.contentLength() > maximum) throw IOException("Drive answer too large")
        return body.byteStream().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                if (count > maximum - output.size()) throw IOException("Drive answer too large")
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
    }

    private companion object {
        const val MAX_BACKUP_BYTES = 16 * 1024 * 1024
        const val MAX_JSON_BYTES = 1024 * 1024
    }
}
