/*
 * Queries the GitHub releases API with a bearer token to find the newest APK release, then
 * downloads and verifies it. latest pages through the release list, filters drafts, tags and
 * assets, and returns a PrivateUpdate whose URL and digest download checks again. download fetches
 * that asset, follows at most one redirect by hand, and streams the body to a file while hashing
 * it. On any failure it deletes the file. cancel aborts the calls in flight on this instance's own
 * client.
 */
package com.fenberix.app

import java.io.File
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

internal class PrivateUpdates(
    client: OkHttpClient,
    private val api: HttpUrl = "https://api.github.com/".toHttpUrl(),
) {
    /**
     * The derived client keeps the caller's settings but gets its own Dispatcher, so cancel
     * affects only these calls. Automatic redirects are off so that download can vet the redirect
     * target itself.
     */
    private val http = client.newBuilder()
        .dispatcher(Dispatcher())
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(5, TimeUnit.MINUTES)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun cancel() {
        http.dispatcher.cancelAll()
    }

    /**
     * Rejects a malformed token before any network use and resolves path against api, so every
     * request uses the same base and headers.
     */
    private fun request(path: String, token: String, accept: String): Request {
        require(validUpdateToken(token))
        val url = requireNotNull(api.resolve(path))
        return Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", accept)
            .header("User-Agent", "Fenberix")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .build()
    }

    fun latest(token: String, preview: Boolean = false): PrivateUpdate? {
        var latest: PrivateUpdate? = null
        // Stable mode reads one page of 20 releases. Preview mode may walk up to 20 pages of 100,
        // because it stops only at a short page.
        val maxPages = if (preview) GITHUB_MAX_RELEASE_PAGES else 1
        for (page in 1..maxPages) {
            val endpoint = if (preview) {
                "repos/example-owner/example-app/releases?per_page=100&page=$page"
            } else {
                "repos/example-owner/example-app/releases?per_page=$GITHUB_PUBLIC_RELEASES_PER_PAGE"
            }
            http.newCall(request(endpoint, token, GITHUB_RELEASES_ACCEPT)).execute().use { response ->
                if (response.code in listOf(401, 403, 404)) throw UpdateAccessDenied()
                if (!response.isSuccessful) error("Update catalogue unavailable")
                val bytes = response.body?.byteStream()?.use { input ->
                    readBytesBounded(input, GITHUB_RELEASES_MAX_BYTES)
                } ?: throw IOException("Missing catalogue")
                val releases = JSONArray(String(bytes, Charsets.UTF_8))
                for (index in 0 until releases.length()) {
                    val release = releases.optJSONObject(index) ?: continue
                    if (release.optBoolean("draft")) continue
                    val tag = release.optString("tag_name")
                    // The mode must match the tag: preview mode keeps only tags like
                    // v1.2.3-preview, and normal mode skips them.
                    if (preview != Regex(GITHUB_PREVIEW_TAG_REGEX).matches(tag)) continue
                    val version = extractVersion(tag)
                    if (version.isBlank()) continue
                    val assets = release.optJSONArray("assets") ?: continue
                    for (assetIndex in 0 until assets.length()) {
                        val asset = assets.optJSONObject(assetIndex) ?: continue
                        // In preview mode only the asset named GITHUB_PREVIEW_APK_NAME qualifies;
                        // otherwise every asset except that one does. The loop breaks at the first
                        // asset that passes all checks, so each release yields at most one
                        // candidate.
                        val preferred = !preview || asset.optString("name") == GITHUB_PREVIEW_APK_NAME
                        val publicApk = preview || asset.optString("name") != GITHUB_PREVIEW_APK_NAME
                        if (!preferred || !publicApk) continue
                        val assetUrl = asset.optString("url")
                        val digest = asset.optString("digest")
                        val sha256 = digest.removePrefix("sha256:")
                        if (!asset.optString("name").endsWith(".apk", true)) continue
                        if (!trustedUpdateAsset(assetUrl)) continue
                        if (!Regex("[a-f0-9]{64}").matches(sha256)) continue
                        val candidate = PrivateUpdate(version, assetUrl, sha256)
                        // A release replaces the current pick only when compareVersions ranks it
                        // higher, so equal versions keep the one seen first.
                        if (latest == null || compareVersions(version, latest!!.version) > 0) latest = candidate
                        break
                    }
                }
                // A page with fewer than 100 entries is the last. After 20 full pages (2,000
                // releases) the loop ends and the exception below is thrown instead of returning a
                // partial result.
                if (!preview || releases.length() < 100) return latest
            }
        }
        throw IOException("Update catalogue exceeds safe pagination limit")
    }

    fun download(update: PrivateUpdate, token: String, destination: File) {
        // Checks the URL and digest again, because the update passed in need not come from latest.
        require(trustedUpdateAsset(update.assetUrl) && Regex("[a-f0-9]{64}").matches(update.sha256))
        try {
            var response = http.newCall(
                request(URI(update.assetUrl).rawPath.removePrefix("/"), token, GITHUB_DOWNLOAD_ACCEPT),
            ).execute()
            // Only a 302 is followed, and only once. The second request sends no Authorization
            // header, so the token never reaches the redirect host. Any other status, including
            // other 3xx codes, falls through to the checks below.
            if (response.code == 302) {
                val redirect = response.header("Location")
                response.close()
                require(redirect != null && trustedUpdateRedirect(redirect))
                response = http.newCall(
                    Request.Builder().url(redirect).header("User-Agent", "Fenberix").build(),
                ).execute()
            }
            response.use {
                if (it.code in listOf(401, 403, 404)) throw UpdateAccessDenied()
                if (!it.isSuccessful) error("Update download unavailable")
                val body = it.body ?: throw IOException("Missing APK")
                // An unknown length reports -1 and passes this check; the running total in the
                // copy loop enforces the 256 MiB cap in every case.
                require(body.contentLength() <= GITHUB_ASSET_MAX_BYTES)
                val hash = MessageDigest.getInstance("SHA-256")
                body.byteStream().use { input ->
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(GITHUB_STREAM_BUFFER_BYTES)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            require(total <= GITHUB_ASSET_MAX_BYTES)
                            hash.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // Formats each byte as two lower-case hex digits, giving 64 characters that can be
                // compared with the validated digest.
                val actual = hash.digest().joinToString("") { byte -> "%02x".format(byte) }
                if (actual != update.sha256) throw IllegalArgumentException("APK integrity mismatch")
            }
        } catch (exception: Exception) {
            // Any failure, including an oversize body or a digest mismatch, removes the partial or
            // unverified file before rethrowing.
            destination.delete()
            throw exception
        }
    }

}

internal const val GITHUB_PREVIEW_TAG_REGEX = "v[0-9]+\\.[0-9]+\\.[0-9]+-preview"
private const val GITHUB_PREVIEW_APK_NAME = "Fenberix-preview.apk"
private const val GITHUB_RELEASES_ACCEPT = "application/vnd.github+json"
private const val GITHUB_DOWNLOAD_ACCEPT = "application/octet-stream"
private const val GITHUB_PUBLIC_RELEASES_PER_PAGE = 20
private const val GITHUB_MAX_RELEASE_PAGES = 20
private const val GITHUB_RELEASES_MAX_BYTES = 2 * 1024 * 1024
private const val GITHUB_ASSET_MAX_BYTES = 256L * 1024 * 1024
private const val GITHUB_STREAM_BUFFER_BYTES = 32 * 1024
