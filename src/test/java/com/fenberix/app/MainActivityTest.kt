package com.fenberix.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The launcher: start-up to the welcome screen or the tabs, the intents it is started with, and Settings › Connections. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun keys() = TestAndroidKeyStore.install()

    private fun start(intent: Intent = Intent(context, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
            ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS)
        }

    private fun View.texts(): List<String> =
        ((this as? TextView)?.text?.toString()?.let(::listOf) ?: emptyList()) +
            if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else emptyList()

    private fun MainActivity.screen(): View = findViewById<ViewGroup>(android.R.id.content)

    private fun saveSource() = IpCameraStore(context).save(listOf(IpCamera("front", "Front door", "http://127.0.0.1:8080/video")))

    /** The heading of the tab page is the first text; the tab bar's labels follow the page. */
    private fun MainActivity.heading(): String = screen().texts().first()

    @Test
    fun firstStartShowsTheWelcomeScreenAfterLoading() {
        val activity = start().get()
        assertNotNull(activity.screen().findViewWithTag<View>("welcome-screen"))
        // Its transfer choice opens the sheet that receives a configuration from another device.
        val transfer = ArrayList<View>().also { activity.screen().findViewsWithText(it, context.getString(R.string.welcome_transfer), View.FIND_VIEWS_WITH_TEXT) }.first()
        generateSequence(transfer) { it.parent as? View }.first { it.isClickable }.performClick()
        assertEquals(TransferReceiveSheetActivity::class.java.name, org.robolectric.Shadows.shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun savedSourceShowsTheTabsAndATapSwitchesTab() {
        saveSource()
        val activity = start().get()
        assertNull(activity.screen().findViewWithTag<View>("welcome-screen"))
        assertEquals(Tab.Home.label, activity.heading())
        (activity.screen().findViewWithText(Tab.Grid.label).parent as View).performClick()
        assertEquals(Tab.Grid.label, activity.heading())
    }

    @Test
    fun cameraShortcutOpensTheCamerasTabOnThatCamera() {
        saveSource()
        val key = CameraArrangement.key("ip", "", "front")
        val activity = start(CameraShortcuts.intentFor(context, key)).get()
        assertEquals(Tab.Cameras.label, activity.heading())
        // The Cameras tab opens the shortcut's camera expanded, once.
        assertNull(activity.shortcutCamera)
        assertEquals("Front door", activity.screen().findViewWithTag<TextView>("expanded-camera-title").text.toString())
    }

    @Test
    fun notificationOnTheRunningActivityOpensItsEvent() {
        saveSource()
        val controller = start()
        controller.newIntent(Intent(context, MainActivity::class.java).putExtra(CameraNotifications.EVENT_ID, "1718.5-abc"))
        assertEquals("1718.5-abc", controller.get().notificationEvent)
        assertEquals(Tab.Events.label, controller.get().heading())
    }

    @Test
    fun connectionsListTheSavedSourceWithItsHealthASearchAndItsSetup() = FrigateStandIn().use { frigate ->
        val server = frigate.signIn(context, "Home")
        val activity = start().get()
        activity.screen().tap(Tab.Settings.label)
        activity.screen().tap(context.getString(R.string.settings_connections))
        val sheet = ShadowDialog.getLatestDialog()
        val entry = sheet.window!!.decorView.all().filterIsInstance<ConnectionEntryView>().single()
        assertEquals("Home", entry.searchText)
        val deadline = System.currentTimeMillis() + 20_000
        while (entry.status.text.toString() != context.getString(R.string.connections_verified) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50); ShadowLooper.idleMainLooper()
        }
        assertEquals(context.getString(R.string.connections_verified), entry.status.text.toString())
        assertTrue(entry.lastSuccess.isShown)
        val search = sheet.window!!.decorView.findViewWithTag<EditText>("connections-search")
        search.setText("Shed")
        assertFalse(entry.isShown)
        search.setText("hom")
        entry.performClick()
        val setup = shadowOf(activity).nextStartedActivity
        assertEquals(FrigateServersActivity::class.java.name, setup.component?.className)
        assertEquals(server.id, setup.getStringExtra("frigate-reconnect-id"))
        sheet.dismiss()
    }

    private fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

    /** Taps the clickable view around the text [text], as a user does. */
    private fun View.tap(text: String) = generateSequence(all().first { (it as? TextView)?.text?.toString() == text }) { it.parent as? View }
        .first { it.isClickable }.performClick().also { ShadowLooper.idleMainLooper() }

    private fun View.findViewWithText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()
}
