package com.fenberix.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * The screens a test drives as a user does: the launcher, the activities the app starts, taps on
 * what shows a text and typing into the field a label names. Activities are closed after each test.
 */
abstract class LauncherScreens {
    protected val context get() = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun keys() = TestAndroidKeyStore.install()

    @After
    fun closeScreens() = controllers.reversed().forEach { it.pause().stop().destroy() }

    protected fun text(id: Int, vararg args: Any): String = context.getString(id, *args)
    protected fun idle() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

    protected fun until(seconds: Long = 20, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            idle()
            Thread.sleep(50)
        }
    }

    protected fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(context, type)): T =
        Robolectric.buildActivity(type, intent).setup().also { controllers += it }.get()

    /** The launcher once its loading screen has gone. */
    protected fun launch(): MainActivity = start(MainActivity::class.java)
        .also { ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS) }

    /** Starts the activity the app last asked for, which must be a [type]. */
    protected fun <T : Activity> next(type: Class<T>): T {
        val intent = requireNotNull(shadowOf(context).nextStartedActivity) { "no activity was started" }
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        return start(type, intent)
    }

    private fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
    private fun View.label() = ((this as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) ?: contentDescription?.toString()).orEmpty()
    protected fun Activity.shown() = window.decorView.all().filter { it.isShown }
    protected fun Activity.shows(label: String) = shown().any { it.label() == label }

    /** Taps the view showing [label], as a user does: its first clickable ancestor. */
    protected fun Activity.tap(label: String) {
        val view = requireNotNull(shown().firstOrNull { it.label() == label }) { "nothing shows $label" }
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
        idle()
    }

    /** Types [value] into the field with [label] as its hint, else the first field after a label showing it. */
    protected fun Activity.type(label: String, value: String) = shown().let { views ->
        (views.filterIsInstance<EditText>().firstOrNull { it.hint == label }
            ?: views.drop(views.indexOfFirst { it.label() == label }).filterIsInstance<EditText>().first()).setText(value)
    }
}
