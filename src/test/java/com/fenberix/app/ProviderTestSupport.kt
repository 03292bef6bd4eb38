package com.fenberix.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * A stand-in server of stubs/<name>/<script>_server.py, started on a free port of this machine from
 * a copy of its sample data ([edit] may change the copy first); it collects the lines the server prints.
 */
open class StandInServer(name: String, options: List<String>, script: String = name, edit: (File) -> Unit = {}) : Closeable {
    val data: File = File.createTempFile(name, "").apply { delete() }.also { File("stubs/$name/sample").copyRecursively(it) }.also(edit)
    private val process = ProcessBuilder(listOf("python3", "stubs/$name/${script}_server.py", "--data", data.path, "--port", "0") + options)
        .redirectErrorStream(true).start()
    private val lines = LinkedBlockingQueue<String>()
    val port: Int

    init {
        thread(isDaemon = true) { runCatching { process.inputStream.bufferedReader().forEachLine(lines::put) } }
        port = requireNotNull(printed("listening on ", 20)) { "The $name stand-in did not start" }.substringAfterLast(' ').toInt()
    }

    /** The next printed line that starts with [prefix], waiting up to [seconds] while [idle] runs. */
    fun printed(prefix: String, seconds: Long = 10, idle: () -> Unit = {}): String? {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < deadline) {
            idle()
            val line = lines.poll(50, TimeUnit.MILLISECONDS) ?: continue
            if (line.startsWith(prefix)) return line
        }
        return null
    }

    override fun close() {
        process.destroy()
        data.deleteRecursively()
    }
}

/** The Scrypted stand-in over HTTPS; [pairAddress] opens a pairing invitation for that LAN address. */
class ScryptedStandIn(val token: String = "scrypted-token-0123456789abcdef-42", pairAddress: String? = null) :
    StandInServer("scrypted", listOf("--token", token, "--tls") + listOfNotNull(pairAddress?.let { "--pair-address" }, pairAddress)) {
    val pin = requireNotNull(printed("pin ")).substringAfter(' ')
    val endpoint = "https://127.0.0.1:$port/endpoint/@fenberix/scrypted-bridge/public"
    val code = pairAddress?.let { requireNotNull(printed("pairing code ")).substringAfterLast(' ') }
    val ticket = pairAddress?.let { requireNotNull(printed("pairing ticket ")).substringAfterLast(' ') }
}

class ShinobiStandIn : StandInServer("shinobi", emptyList()) {
    val url = "http://127.0.0.1:$port"
}

/**
 * Stands for the LAN the app pairs on: connections to [address] go through an HTTP CONNECT proxy
 * of this test to the same port on 127.0.0.1, where the stand-in listens. The app's own code is
 * unchanged; only the JVM's default proxy selector, which OkHttp consults, knows the route.
 */
class LanRoute(private val address: String) : Closeable {
    private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val previous = ProxySelector.getDefault()

    init {
        thread(isDaemon = true) { while (!proxy.isClosed) runCatching { tunnel(proxy.accept()) } }
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(if (uri.host == address) Proxy(Proxy.Type.HTTP, proxy.localSocketAddress) else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI?, address: SocketAddress?, error: IOException?) = Unit
        })
    }

    private fun tunnel(client: Socket) = thread(isDaemon = true) {
        val input = client.getInputStream()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return@thread client.close())
        val target = Socket(InetAddress.getLoopbackAddress(), head.toString().substringBefore(" HTTP/").substringAfterLast(':').toInt())
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        thread(isDaemon = true) { runCatching { target.getInputStream().copyTo(client.getOutputStream()) }; client.close() }
        runCatching { input.copyTo(target.getOutputStream()) }
        target.close()
    }

    override fun close() {
        ProxySelector.setDefault(previous)
        proxy.close()
    }
}

/** Starts and drives the app's activities as a user does: taps what shows a label, fills fields, waits. */
/**
 * Runs the main looper, letting real time pass for the app's own threads and the stand-ins, until
 * [condition] holds; after [seconds] it fails with what [state] shows.
 */
fun until(seconds: Long = 20, state: () -> Any? = { null }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" + (state()?.let { ": $it" } ?: "") }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(50)
    }
}

/** FileProvider keeps the roots it read statically; each test has its own cache folder. */
fun clearFileProviderRoots() = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

abstract class LauncherTest {
    protected val context get() = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun keys() {
        TestAndroidKeyStore.install()
        // A saved source schedules the alert checks through WorkManager, which the manifest's startup provider sets up.
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
        clearFileProviderRoots()
    }

    @After
    fun closeActivities() = controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    protected fun text(id: Int): String = context.getString(id)
    protected fun idle() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

    protected fun until(condition: () -> Boolean) =
        until(state = { controllers.lastOrNull()?.get()?.shown()?.map { it.label() }?.filter { it.isNotEmpty() } }, condition = condition)

    protected fun <T : Activity> start(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().also { controllers += it }.get()

    protected fun <T : Activity> controller(activity: T): ActivityController<T> =
        @Suppress("UNCHECKED_CAST") (controllers.first { it.get() === activity } as ActivityController<T>)

    /** Starts the activity the app asked for last, which must be a [type]. */
    protected fun <T : Activity> next(type: Class<T>): T {
        val intent = requireNotNull(shadowOf(context).nextStartedActivity) { "no activity was started" }
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        return start(type, intent)
    }

    protected fun launch(): MainActivity = start(MainActivity::class.java, Intent(context, MainActivity::class.java))
        .also { ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS) }

    private fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
    private fun View.label() = ((this as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) ?: contentDescription?.toString()).orEmpty()
    protected fun View.shown() = all().filter { it.isShown }
    protected fun Activity.shown() = window.decorView.shown()
    protected fun Activity.shows(label: String) = shown().any { it.label() == label }
    protected fun View.shows(label: String) = shown().any { it.label() == label }

    /** Taps the view showing [label], as a user does: its first clickable ancestor. */
    protected fun View.tap(label: String) {
        val view = requireNotNull(shown().firstOrNull { it.label() == label }) { "nothing shows $label" }
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
        idle()
    }

    protected fun Activity.tap(label: String) = window.decorView.tap(label)

    /** The field after the label showing [label]. */
    protected fun Activity.field(label: String): EditText = shown().let { views ->
        views.drop(views.indexOfFirst { it.label() == label }).filterIsInstance<EditText>().first()
    }

    /** The launcher on the Cameras tab. */
    protected fun camerasTab(): MainActivity = launch().apply { tap(Tab.Cameras.label) }
}
