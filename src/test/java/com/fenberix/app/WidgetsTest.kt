package com.fenberix.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The home-screen widgets and the camera shortcut against the Frigate stand-in, with Robolectric's
 * AppWidgetManager as the launcher: a widget's update, as WorkManager runs it, puts the stand-in's
 * snapshots, events and camera names into its RemoteViews.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val frigate = FrigateStandIn()
    /**
     * Assigned in start() by signIn; front and driveway read it, so touching them before start()
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var server: FrigateServer
    /**
     * Every controller that start(type) builds, kept so stop() can pause, stop and destroy it
     * after each test.
     */
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val manager get() = AppWidgetManager.getInstance(context)
    private val front get() = CameraArrangement.key("frigate", server.baseUrl, "front_door")
    private val driveway get() = CameraArrangement.key("frigate", server.baseUrl, "driveway")

    @Before
    fun start() {
        TestAndroidKeyStore.install()
        startWorkManager(context)
        server = frigate.signIn(context, "Home")
        // The launcher lists the widget providers the app's manifest declares.
        context.packageManager.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName), 0).forEach {
            shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { provider = ComponentName(context, it.activityInfo.name) })
        }
    }

    @After
    fun stop() {
        activities.forEach { it.pause().stop().destroy() }
        bindBilling(null)
        frigate.close()
    }

    /**
     * setup() takes the activity through create, start and resume. The main looper is then
     * advanced by LOADING_MIN_VISIBLE_MS, so main-thread tasks posted with that much delay or less
     * have run before the activity is returned.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(context, type)): T =
        Robolectric.buildActivity(type, intent).setup().also {
            activities += it
            ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS)
        }.get()

    private fun View.click(text: String) {
        // FIND_VIEWS_WITH_TEXT matches a case-insensitive substring, so several views can match
        // and the last one found is used. A label is often not clickable itself, so the walk
        // climbs to the nearest clickable ancestor. No match makes last() throw, and no clickable
        // ancestor makes first() throw NoSuchElementException.
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.last()
            .let { view -> generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick() }
        ShadowLooper.idleMainLooper()
    }

    private fun View.tapWhenShown(tag: String) {
        // The tagged view may appear only after asynchronous loading; without this wait
        // findViewWithTag gives null and performClick throws NullPointerException.
        until { findViewWithTag<View>(tag) != null }
        findViewWithTag<View>(tag).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Settings tab → [row] → the camera in the sheet that lists them. */
    private fun settingsCamera(row: Int, key: String) {
        val activity = start(MainActivity::class.java)
        activity.window.decorView.click(Tab.Settings.label)
        activity.window.decorView.click(context.getString(row))
        // The camera list opens in a dialog, so the tag is looked up in the latest dialog's window
        // rather than the activity's.
        ShadowDialog.getLatestDialog().window!!.decorView.tapWhenShown("camera-choice:$key")
    }

    /** The launcher adds a widget of [provider]: binds a new id, asks for its update, opens its configure activity. */
    private fun <T : Activity> added(provider: Class<out AppWidgetProvider>, layout: Int, setup: Class<T>): Pair<Int, T> {
        val id = shadowOf(manager).createWidget(provider, layout)
        shadowOf(manager).bindAppWidgetId(id, ComponentName(context, provider))
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, provider))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // Lets the provider's update run before the configure activity starts, so a test can see
        // the widget as drawn before any camera is chosen, as
        // compactWidgetIsConfiguredOnItsSetupScreen checks with widget_choose.
        ShadowLooper.idleMainLooper()
        return id to start(setup, Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, setup).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
    }

    /**
     * True only once the setup screen has finished with RESULT_OK, which the widget framework
     * takes as the configuration being accepted.
     */
    private fun Activity.configuredOk() = isFinishing && shadowOf(this).resultCode == Activity.RESULT_OK

    private fun widget(id: Int): View = shadowOf(manager).getViewFor(id)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Null when the ImageView has no drawable, or has one that is not a BitmapDrawable; the tests
     * wait for non-null as the sign the snapshot was drawn.
     */
    private fun View.image(id: Int) = (findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap

    private fun event(id: String, camera: String, label: String, ago: Int) = (System.currentTimeMillis() / 1000.0 - ago).let { start ->
        JSONObject().put("id", "%.3f-%s".format(Locale.ROOT, start, id)).put("camera", camera).put("label", label)
            .put("sub_label", JSONObject.NULL).put("start_time", start).put("end_time", start + 10).put("has_clip", true)
            .put("has_snapshot", true).put("top_score", 0.8).put("zones", JSONArray()).put("data", JSONObject().put("type", "object"))
    }

    @Test
    fun cameraWidgetPinnedFromSettingsShowsTheCamerasSnapshot() {
        // Lets the shadow manager accept the pin request that the Settings row makes.
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        settingsCamera(R.string.widget_add, front)
        // The launcher accepted the pin and called back with the new widget's id.
        val id = manager.getAppWidgetIds(ComponentName(context, CameraWidgetProvider::class.java)).single()
        // The widget is drawn more than once (the pin's first update, then the refresh with the snapshot).
        until { widget(id).image(R.id.widget_image) != null && widget(id).findViewById<View>(R.id.widget_placeholder).visibility == View.GONE }
        assertEquals("Front Door", widget(id).text(R.id.widget_name))
    }

    @Test
    fun compactWidgetIsConfiguredOnItsSetupScreen() {
        val (id, setup) = added(CameraCompactWidgetProvider::class.java, R.layout.camera_widget_compact, CameraWidgetSetupActivity::class.java)
        assertEquals(context.getString(R.string.widget_choose), widget(id).text(R.id.widget_name))
        setup.window.decorView.tapWhenShown("widget-camera:$driveway")
        assertTrue(setup.configuredOk())
        until { widget(id).image(R.id.widget_image) != null }
        assertEquals("Driveway", widget(id).text(R.id.widget_name))
        // Drawn in the compact layout, whose buttons have half the padding.
        assertEquals((4 * context.resources.displayMetrics.density).toInt(), widget(id).findViewById<View>(R.id.widget_refresh).paddingTop)
    }

    @Test
    fun eventsWidgetShowsTheLatestEventsOfItsCameras() {
        // The visitor event is 60 s old and the car event 600 s old, so the assertions below
        // expect the newer Front Door event in row 0 and the Driveway event in row 1.
        File(frigate.data, "events.json").writeText(JSONArray(listOf(event("car", "driveway", "car", 600), event("visitor", "front_door", "person", 60))).toString())
        val (id, setup) = added(CameraEventsWidgetProvider::class.java, R.layout.camera_widget_events, CollectionWidgetSetupActivity::class.java)
        setup.window.decorView.tapWhenShown("widget-choice:$front")
        setup.window.decorView.tapWhenShown("widget-choice:$driveway")
        setup.window.decorView.tapWhenShown("widget-setup-save")
        assertTrue(setup.configuredOk())
        until { widget(id).image(R.id.collection_event_image_1) != null }
        assertTrue(widget(id).text(R.id.collection_event_title_0).endsWith("· Front Door"))
        assertTrue(widget(id).text(R.id.collection_event_title_1).endsWith("· Driveway"))
        assertEquals(View.GONE, widget(id).findViewById<View>(R.id.collection_empty).visibility)
    }

    @Test
    fun mosaicWidgetNeedsProThenShowsEachCamerasSnapshot() {
        bindBilling(false)
        // With billing answering false, the setup screen shows the Pro notice and starts
        // PremiumAccessActivity, and no configuration is stored for that widget id.
        val (refused, paywalled) = added(CameraMosaicWidgetProvider::class.java, R.layout.camera_widget_mosaic, CollectionWidgetSetupActivity::class.java)
        assertEquals(context.getString(R.string.widget_multi_pro), paywalled.findViewById<View>(android.R.id.content).findViewWithTag<TextView>("widget-setup-status").text.toString())
        assertEquals("com.fenberix.app.PremiumAccessActivity", shadowOf(context).nextStartedActivity.component?.className)
        assertTrue(CollectionWidgetStore(context).load(refused) == null)

        bindBilling(true)
        val (id, setup) = added(CameraMosaicWidgetProvider::class.java, R.layout.camera_widget_mosaic, CollectionWidgetSetupActivity::class.java)
        setup.window.decorView.tapWhenShown("widget-choice:$front")
        setup.window.decorView.tapWhenShown("widget-choice:$driveway")
        setup.window.decorView.tapWhenShown("widget-setup-save")
        assertTrue(setup.configuredOk())
        until { widget(id).image(R.id.collection_image_0) != null && widget(id).image(R.id.collection_image_1) != null }
        assertEquals(listOf("Front Door", "Driveway"), listOf(R.id.collection_name_0, R.id.collection_name_1).map { widget(id).text(it) })
        // Only two cameras were chosen, so the third cell stays hidden.
        assertEquals(View.GONE, widget(id).findViewById<View>(R.id.collection_cell_2).visibility)
    }

    @Test
    fun cameraShortcutIsPinnedToTheLauncherWhereItIsSupported() {
        val shortcuts = context.getSystemService(ShortcutManager::class.java)
        // With pinning unsupported, choosing the camera only shows the unsupported toast.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false)
        settingsCamera(R.string.camera_shortcut_add, front)
        assertEquals(context.getString(R.string.camera_shortcut_unsupported), ShadowToast.getTextOfLatestToast())

        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true)
        settingsCamera(R.string.camera_shortcut_add, front)
        // single() also proves that the first, unsupported attempt pinned nothing.
        val pinned = shortcuts.pinnedShortcuts.single()
        assertEquals("Front Door", pinned.shortLabel)
        // The shortcut opens the launcher on this camera.
        assertEquals(cameraShortcutId(front), CameraShortcuts.target(pinned.intent))
    }
}
