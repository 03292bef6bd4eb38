package com.fenberix.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Runs the app in its host, Robolectric, as a user starts it: the manifest's Application is
 * created, the launcher activity (or the given intent) is started and driven through its start-up,
 * then through the given steps. After each, the visible texts are printed top to bottom and a
 * screenshot is saved under target/screens. Started by tools/run-app.sh (README), not by `mvn test`.
 *
 * System properties: component (class name, or .Name in the app's package), action, data, extras
 * (key=value pairs separated by ';', a value prefixed with int:, long: or bool: is typed) and
 * steps (separated by ';'): "tap=TEXT", "type=HINT OR TEXT=>VALUE", "back", "wait=MILLISECONDS".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
open class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private var screen = 0

    @Test
    fun run() {
        // Robolectric has no AndroidKeyStore; the host gives the app one, as a device does.
        TestAndroidKeyStore.install()
        // Robolectric creates the manifest's providers only when asked; a device starts this one (WorkManager) with the app.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java)
        start(firstIntent())
        show("start")
        System.getProperty("steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach { step ->
            val (verb, argument) = step.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> requireNotNull(visible().firstOrNull { it.label() == argument }) { "No visible view shows \"$argument\"" }
                    .let { view -> (generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view).performClick() }
                "type" -> {
                    val (field, value) = argument.split("=>", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                    // A field is found by its hint or text, else as the first field after a label showing that text.
                    val edit = visible().filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == field || it.text.toString() == field }
                        ?: shown().let { views -> views.indexOfFirst { it.label() == field }.takeIf { it >= 0 }?.let { views.drop(it + 1) } }
                            ?.filterIsInstance<EditText>()?.firstOrNull()
                    requireNotNull(edit) { "No visible field \"$field\"" }.setText(value)
                }
                "back" -> current().onBackPressedDispatcherOrBack()
                // Scrolls the view showing the text, on screen or below it, into view.
                "scroll" -> requireNotNull(roots().flatMap { it.tree() }.firstOrNull { it.isShown && it.label() == argument }) { "Nothing shows \"$argument\"" }
                    .let { it.requestRectangleOnScreen(Rect(0, 0, it.width, it.height), true) }
                // The clock and real time pass together, so network answers and worker threads
                // arrive within the wait as on a device.
                "wait" -> repeat(((argument.toLong() + 49) / 50).toInt()) {
                    ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
                    Thread.sleep(50)
                }
                else -> error("Unknown step \"$step\"")
            }
            settle()
            show(step)
        }
    }

    private fun firstIntent(): Intent {
        val component = System.getProperty("component").orEmpty()
        val intent = if (component.isEmpty()) {
            requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "The manifest names no launcher" }
        } else {
            Intent().setComponent(ComponentName(app.packageName, if (component.startsWith(".")) app.packageName + component else component))
        }
        System.getProperty("action")?.let(intent::setAction)
        System.getProperty("data")?.let { intent.data = Uri.parse(it) }
        System.getProperty("extras").orEmpty().split(';').filter { '=' in it }.forEach { pair ->
            val (key, value) = pair.split('=', limit = 2)
            when {
                value.startsWith("int:") -> intent.putExtra(key, value.removePrefix("int:").toInt())
                value.startsWith("long:") -> intent.putExtra(key, value.removePrefix("long:").toLong())
                value.startsWith("bool:") -> intent.putExtra(key, value.removePrefix("bool:").toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        return intent
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        val type = Class.forName(requireNotNull(intent.component).className) as Class<Activity>
        // The activity below goes to the background, as on a device.
        activities.lastOrNull()?.pause()?.stop()
        activities += Robolectric.buildActivity(type, intent).setup()
        settle()
    }

    private fun current(): Activity = activities.last().get()

    private fun Activity.onBackPressedDispatcherOrBack() {
        if (this is androidx.activity.ComponentActivity) onBackPressedDispatcher.onBackPressed() else @Suppress("DEPRECATION") onBackPressed()
    }

    /** Runs what is due, starts the activities the app asked for and drops the finished ones. */
    private fun settle() {
        repeat(20) {
            ShadowLooper.idleMainLooper()
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                val target = next.component ?: next.resolveActivity(app.packageManager)
                if (target?.packageName == app.packageName) {
                    start(next.setComponent(target))
                } else {
                    println("-- the app asked the system for: $next")
                }
                return@repeat
            }
            val finished = activities.lastOrNull()?.takeIf { it.get().isFinishing } ?: return
            println("-- ${finished.get().javaClass.simpleName} finished")
            finished.pause().stop().destroy()
            activities.remove(finished)
            if (activities.isEmpty()) return
            activities.last().restart().resume()
        }
    }

    private fun roots(): List<View> =
        WindowManagerGlobal.getInstance().windowViews.filter { it.isShown && it.width > 0 && it.height > 0 } -
            activities.dropLast(1).map { it.get().window.decorView }.toSet()

    private fun shown(): List<View> = roots().flatMap { root -> root.tree() }.filter { view ->
        view.isShown && view.getGlobalVisibleRect(Rect())
    }

    private fun visible(): List<View> = shown().filter { view -> view.label().isNotEmpty() }

    private fun View.tree(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

    private fun View.label(): String =
        ((this as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) ?: contentDescription?.toString()).orEmpty().trim()

    private fun show(step: String) {
        val name = activities.lastOrNull()?.get()?.javaClass?.simpleName ?: "no activity"
        println("== screen ${screen}: $step ($name) ==")
        visible().map { view ->
            val at = IntArray(2).also(view::getLocationOnScreen)
            Triple(at[1], at[0], view.label())
        }.sortedWith(compareBy({ it.first }, { it.second })).forEach { println(it.third) }
        roots().lastOrNull()?.let { root ->
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(screens, "screen-$screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("-- screenshot: ${file.path}")
        }
        screen++
    }
}
