/*
 * Asks the GitHub releases API for the app repository's releases and reports through a callback
 * whether a newer APK release exists. check builds the request and enqueues it on OkHttp. When a
 * response arrives, latestApkRelease picks the highest-versioned usable release, and findApkAsset
 * supplies its APK name and URL. That version is then compared with the running one. The callback
 * runs on an OkHttp worker thread, not on the caller's thread, so any UI work inside it must
 * switch threads.
 */
package com.fenberix.app

import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

internal class AppUpdateService(
    private val client: OkHttpClient,
) {
    fun check(currentVersion: String, callback: (Result<NativeUpdateResult>) -> Unit) {
        val request = Request.Builder()
            // The JVM setting fenberix.updatesApi points the check at another release server.
            .url(System.getProperty("fenberix.updatesApi")?.let { RELEASES_API_URL.replace("https://api.github.com", it.trimEnd('/')) } ?: RELEASES_API_URL)
            .header("Accept", "application/vnd.github+json")
            .header("User-Agent", "Fenberix")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every branch, including the early returns.
                response.use {
                    // 403 and 404 become a success with available=false and a message, so the user
                    // sees text instead of an error. Every other non-2xx code becomes a failure
                    // below.
                    if (it.code == 403 || it.code == 404) {
                        callback(
                            Result.success(
                                NativeUpdateResult(
                                    false,
                                    "Releases GitHub non accessibles depuis l'app.",
                                    null,
                                    null,
                                    null,
                                ),
                            ),
                        )
                        return
                    }
                    if (!it.isSuccessful) {
                        callback(Result.failure(IOException("GitHub HTTP ${it.code}")))
                        return
                    }
                    // A missing body is read as empty text, which latestApkRelease cannot parse,
                    // so the outcome is the not-found message.
                    val release = latestApkRelease(it.body?.string().orEmpty())
                    if (release == null) {
                        callback(Result.success(NativeUpdateResult(false, "Version GitHub introuvable.", null, null, null)))
                        return
                    }
                    // Only a strictly newer release counts. An equal version gives the up-to-date
                    // message, but the version and asset fields are still filled in.
                    val isAvailable = compareVersions(release.version, currentVersion) > 0
                    callback(
                        Result.success(
                            NativeUpdateResult(
                                available = isAvailable,
                                message = if (isAvailable) "Mise a jour ${release.version} disponible." else "Application a jour.",
                                latestVersion = release.version,
                                assetName = release.assetName,
                                downloadUrl = release.downloadUrl,
                            ),
                        ),
                    )
                }
            }
        })
    }

    /**
     * Scans every release on the page instead of trusting the order, and keeps the one
     * compareVersions ranks highest. On a tie, the earlier release is kept. Drafts are skipped, as
     * are entries with no version from tag_name (or from name when the tag is blank) and entries
     * with no APK asset. JSON that is not an array gives null. Example: tags 1.4 without an apk,
     * 1.3 with one and 1.2 with one yield 1.3.
     */
    internal fun latestApkRelease(payload: String): ApkRelease? {
        val releases = runCatching { JSONArray(payload) }.getOrElse { return null }
        var latest: ApkRelease? = null
        for (index in 0 until releases.length()) {
            val item = releases.optJSONObject(index) ?: continue
            if (item.optBoolean("draft", false)) continue
            val version = extractVersion(item.optString("tag_name").ifBlank { item.optString("name") })
            if (version.isBlank()) continue
            val apk = findApkAsset(item.optJSONArray("assets")) ?: continue
            val release = ApkRelease(version, apk.first, apk.second)
            if (latest == null || compareVersions(release.version, latest.version) > 0) {
                latest = release
            }
        }
        return latest
    }

    /**
     * Returns the first asset whose name ends in .apk, in any letter case, and whose download URL
     * is not blank, as a name-to-URL pair. Locale.ROOT keeps the lowercasing independent of the
     * device language.
     */
    private fun findApkAsset(assets: JSONArray?): Pair<String, String>? {
        if (assets == null) return null
        for (index in 0 until assets.length()) {
            val item = assets.optJSONObject(index) ?: continue
            val name = item.optString("name")
            val url = item.optString("browser_download_url")
            if (name.lowercase(Locale.ROOT).endsWith(".apk") && url.isNotBlank()) {
                return name to url
            }
        }
        return null
    }

    companion object {
        private const val RELEASES_API_URL =
            "https://api.github.com/repos/example-owner/example-repo/releases?per_page=20"
    }
}
