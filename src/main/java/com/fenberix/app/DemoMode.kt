/*
 * Decides whether the app is in demo mode from the current process name and, in that process,
 * replaces real server access with a local demo backend. initialize must run before any other
 * call: it wipes demo storage, builds the backend by reflection and saves it as the configured
 * server. networkGuard and allows then pass only loopback requests to that backend. The camera
 * helpers delegate to the backend, and finishSession closes it and kills the process.
 */
package com.fenberix.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.widget.Toast
import java.io.File
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object DemoMode {
    // Demo mode is only active inside the dedicated ":demo" process.
    val active: Boolean = run {
        // From API 28 the name comes from Application.getProcessName. Older releases read the
        // first NUL-separated entry of /proc/self/cmdline, and any read failure yields "", which
        // leaves active false.
        val process = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() else runCatching {
            File("/proc/self/cmdline").readText().substringBefore('\u0000')
        }.getOrDefault("")
        process.endsWith(":demo")
    }

    const val PREF_PREFIX = "fenberix-demo."
    const val GUIDE_PREF = "guide"

    /**
     * In the demo process a request made before initialize fails, because backend is still null
     * and demoEndpointAllowed returns false. Outside that process every request passes.
     */
    val networkGuard = Interceptor { chain ->
        if (!active || demoEndpointAllowed(backend?.baseUrl, chain.request().url)) {
            chain.proceed(chain.request())
        } else {
            throw IOException("Demo transport is local only")
        }
    }

    fun initialize(context: Context) {
        // Throws IllegalStateException outside the demo process, so the wipe below never touches
        // normal app data.
        check(active)
        // Wipe all demo preferences except the guide state, then reset the app directories.
        val removePrefs = context.applicationInfo.dataDir.let { File(it, "shared_prefs") }
            .listFiles()
            .orEmpty()
            .filter {
                // For example, "fenberix-demo.x.xml" is deleted, while "fenberix-demo.guide.xml"
                // and files without the prefix are kept.
                it.name.startsWith(PREF_PREFIX) &&
                    it.name.endsWith(".xml") &&
                    it.name != "$PREF_PREFIX$GUIDE_PREF.xml"
            }
        // deleteSharedPreferences expects the store name without the ".xml" suffix.
        removePrefs.forEach { context.deleteSharedPreferences(it.name.removeSuffix(".xml")) }
        // Each directory is recreated right after deletion, so later writes find it present.
        listOf(context.filesDir, context.cacheDir, context.noBackupFilesDir).forEach {
            it.deleteRecursively()
            it.mkdirs()
        }
        // The class must implement DemoNvrBackend and have a constructor taking Context, or this
        // throws. It is assigned before baseUrl is read below, because that getter needs it.
        backend = Class.forName("com.fenberix.app.DemoNvrServer")
            .getDeclaredConstructor(Context::class.java)
            .newInstance(context) as DemoNvrBackend
        // commit writes synchronously and reports success, so check(saved) aborts initialization
        // if the write fails.
        val saved = context.getSharedPreferences("fenberix-native", Context.MODE_PRIVATE).edit()
            .putString("baseUrl", baseUrl)
            .putString("username", "Demo")
            .putString("token", "demo-local")
            .putBoolean("soundEnabled", false)
            .commit()
        check(saved)
        // The demo server is the saved source on a phone too (FrigateServerStore reads this store first).
        run {
            TvConfigurationStore(context).save(
                TvConfiguration(
                    listOf(FrigateServer("legacy", context.getString(R.string.demo_nvr_name), baseUrl, "Demo", "demo-local", true)),
                    emptyList(),
                    null,
                    emptyList(),
                    emptySet(),
                ),
            )
        }
    }

    /**
     * A context that is already a DemoContext is returned unchanged, so repeated calls never nest
     * wrappers.
     */
    fun wrap(context: Context): Context = if (active && context !is DemoContext) DemoContext(context) else context

    fun allows(url: HttpUrl): Boolean = !active || demoEndpointAllowed(backend?.baseUrl, url)

    /**
     * Volatile so the assignment in initialize is seen by other threads, such as the ones that run
     * the interceptor.
     */
    @Volatile private var backend: DemoNvrBackend? = null

    /**
     * Throws IllegalArgumentException if read before initialize has created the backend.
     */
    val baseUrl: String
        get() = requireNotNull(backend).baseUrl

    fun recordingRange(camera: String): Pair<Long, Long> { check(active); return requireNotNull(backend).recordingRange(camera) }

    fun recordingRangeAt(camera: String, focus: Double): Pair<Long, Long> {
        check(active)
        return requireNotNull(backend).recordingRangeAt(camera, focus)
    }

    fun liveUrl(stream: String): String { check(active); return requireNotNull(backend).liveUrl(stream) }

    fun move(camera: String, direction: String) { check(active); requireNotNull(backend).move(camera, direction) }

    fun notice(context: Context) = Toast.makeText(context, context.getString(R.string.demo_local_only), Toast.LENGTH_LONG).show()

    /**
     * finishAffinity closes this activity and those below it in the task that share its affinity
     * before the session ends.
     */
    fun exit(activity: Activity) {
        check(active)
        activity.finishAffinity()
        finishSession()
    }

    fun finishSession() {
        check(active)
        backend?.close()
        // The kill is posted to the main looper with a 180 ms delay, so this call returns before
        // the process dies.
        Handler(Looper.getMainLooper()).postDelayed({ Process.killProcess(Process.myPid()) }, 180)
    }
}

// Only loopback requests to the demo server's scheme, port and path prefix are allowed.
fun demoEndpointAllowed(base: String?, url: HttpUrl): Boolean {
    // A null base rejects everything. A non-null string that is not a valid URL makes toHttpUrl
    // throw.
    val expected = base?.toHttpUrl() ?: return false
    return url.scheme == expected.scheme &&
        url.host == "127.0.0.1" &&
        url.port == expected.port &&
        url.username.isEmpty() &&
        url.password.isEmpty() &&
        (url.encodedPath == expected.encodedPath || url.encodedPath.startsWith("${expected.encodedPath.trimEnd('/')}/"))
}

/**
 * Redirects are disabled, so a redirect response is returned as is and is not followed past the
 * origin check.
 */
fun demoMediaClient(base: String): OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .addInterceptor { chain ->
        if (demoEndpointAllowed(base, chain.request().url)) {
            chain.proceed(chain.request())
        } else {
            throw IOException("Outside demo media origin")
        }
    }
    .build()
