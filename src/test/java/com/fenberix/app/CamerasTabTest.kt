package com.fenberix.app

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isVisible
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/**
 * The Cameras and Grid tabs against the Frigate stand-in: the saved server's cameras as live tiles
 * (MJPEG frames from the stand-in), the layouts and the grid, the filter, order and visibility,
 * names, tile buttons, the camera picker and the free tier's camera limit.
 */
@RunWith(RobolectricTestRunner::class)
class CamerasTabTest {
    /**
     * A getter, so each access asks Robolectric for the current application rather than holding
     * one from construction.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Every launched activity, including a second launch within one test, so that close() can take
     * each one down.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    private val standIns = mutableListOf<FrigateStandIn>()

    @Before
    fun keys() = TestAndroidKeyStore.install()

    @After
    fun close() {
        controllers.forEach { it.pause().stop().destroy() }
        standIns.forEach(FrigateStandIn::close)
    }

    /** Logs in to a new stand-in as the servers screen does and saves the server it answers for. */
    private fun frigate(name: String = "Home"): FrigateServer {
        val standIn = FrigateStandIn().also(standIns::add)
        // login reports through a callback; the queue turns it into a blocking wait of up to 20
        // seconds, where a timeout gives null and fails requireNotNull, and a failed Result is
        // rethrown by getOrThrow.
        val answer = LinkedBlockingQueue<Result<NativeLogin>>()
        FrigateNativeApi(standIn.url, OkHttpClient()).login("admin", "secret") { answer.put(it) }
        val login = requireNotNull(answer.poll(20, TimeUnit.SECONDS)).getOrThrow()
        // The saved server keeps the username and token that the login returned, and it is
        // upserted before any activity launches, so the launcher finds it on start.
        return FrigateServer(FrigateServerStore.newId(), name, standIn.url, login.username, login.token, password = "secret")
            .also(FrigateServerStore(context)::upsert)
    }

    private fun key(server: FrigateServer, camera: String) = CameraArrangement.key("frigate", server.baseUrl, camera)

    private fun launch(): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers += controller
        // Advances the main looper by LOADING_MIN_VISIBLE_MS so that work posted with up to that
        // delay has run before the activity is handed back.
        ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS)
        return controller.get()
    }

    private fun MainActivity.screen(): View = requireNotNull(findViewById(android.R.id.content))

    private fun MainActivity.tab(tab: Tab) {
        // Takes the last view whose text matches the tab label and clicks its parent, the
        // container around the label, then idles so the tab switch is applied.
        ArrayList<View>().also { screen().findViewsWithText(it, tab.label, View.FIND_VIEWS_WITH_TEXT) }.last().let { (it.parent as View).performClick() }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Null both when the camera is absent and when it is locked, because locked cameras carry a
     * camera-locked: tag instead.
     */
    private fun MainActivity.tile(key: String): View? = screen().findViewWithTag("camera-tile:$key")

    /**
     * Idles after the click so the sheet the tool opens is already shown when the latest dialog is
     * read.
     */
    private fun MainActivity.tool(tag: String): Dialog {
        screen().findViewWithTag<View>(tag).performClick()
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Searches only the dialog's own view tree and fails with the missing tag in the message.
     */
    private fun <T : View> Dialog.find(tag: String): T = requireNotNull(window!!.decorView.findViewWithTag<T>(tag)) { "no view $tag" }

    /**
     * A tile counts as live only when its image has a drawable and its live badge is visible at
     * the same time.
     */
    private fun View.frameShown(): Boolean =
        findViewWithTag<ImageView>("frigate-live-image").drawable != null && findViewWithTag<View>("frigate-live-badge").isVisible

    /** The cameras of both servers, once the tab has loaded them. */
    private fun MainActivity.camerasOf(vararg keys: String) = until { keys.all { tile(it) != null || screen().findViewWithTag<View>("camera-locked:$it") != null } }

    /** Starts the launcher on the Cameras tab, once it shows the given cameras. */
    private fun camerasTab(vararg keys: String): MainActivity = launch().also { it.tab(Tab.Cameras); it.camerasOf(*keys) }

    /** Taps the tile's gear, which opens the camera's menu. */
    private fun MainActivity.openMenu(key: String) {
        // The gear has no text, so it is found by a content description equal to the settings
        // string.
        ArrayList<View>().also { tile(key)!!.findViewsWithText(it, context.getString(R.string.settings), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
            .first().performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun camerasTabShowsEveryCameraOfTheSavedServerPlayingLive() {
        val server = frigate()
        val activity = launch()
        activity.tab(Tab.Cameras)
        val front = key(server, "front_door")
        val driveway = key(server, "driveway")
        activity.camerasOf(front, driveway)
        // The tiles play the stand-in's MJPEG preview: a frame and the live badge.
        until { activity.tile(front)!!.frameShown() && activity.tile(driveway)!!.frameShown() }
        val list = activity.screen().findViewWithTag<LinearLayout>("camera-list")
        // One list child per camera, since this layout has one camera to a row.
        assertEquals(2, list.childCount)
        // New cameras joined the saved order that the free tier counts.
        assertEquals(listOf(front, driveway), CameraArrangementStore(context).savedOrder())
    }

    @Test
    fun gridTabShowsTheSameCamerasTwoByTwo() {
        val server = frigate()
        val activity = launch()
        activity.tab(Tab.Grid)
        activity.camerasOf(key(server, "front_door"), key(server, "driveway"))
        val grid = activity.screen().findViewWithTag<LinearLayout>("camera-grid")
        // Two cameras at two to a row make a single row holding both tiles.
        assertEquals(1, grid.childCount)
        assertEquals(2, (grid.getChildAt(0) as LinearLayout).childCount)
        until { activity.tile(key(server, "driveway"))!!.frameShown() }
    }

    @Test
    fun chosenLayoutArrangesTheTiles() {
        val server = frigate()
        val activity = launch()
        activity.tab(Tab.Cameras)
        activity.camerasOf(key(server, "front_door"), key(server, "driveway"))
        // Layout options are tagged with the preference key and the value they store, so this
        // option writes two_columns under homeCameraLayout.
        activity.tool("camera-tool-layout").find<View>("appearance-option-homeCameraLayout-two_columns").performClick()
        ShadowLooper.idleMainLooper()
        // Waits again because changing the layout rebuilds the tiles.
        activity.camerasOf(key(server, "front_door"), key(server, "driveway"))
        assertEquals("two_columns", context.getSharedPreferences("fenberix-settings", 0).getString("homeCameraLayout", null))
        // With two columns the two cameras share one row of the list.
        assertEquals(1, activity.screen().findViewWithTag<LinearLayout>("camera-list").childCount)

        activity.tool("camera-tool-layout").find<View>("appearance-option-homeCameraLayout-immersive").performClick()
        ShadowLooper.idleMainLooper()
        activity.camerasOf(key(server, "front_door"), key(server, "driveway"))
        assertNotNull(activity.screen().findViewWithTag<ImmersiveCameraGrid>("immersive-camera-grid"))
    }

    @Test
    fun filterByServerAndByCategoryLeavesTheOthersOut() {
        val home = frigate("Home")
        val garage = frigate("Garage")
        val activity = launch()
        activity.tab(Tab.Cameras)
        activity.camerasOf(key(home, "front_door"), key(garage, "front_door"))

        val sheet = activity.tool("camera-tool-filter")
        // Only the garage server's box is ticked, so after applying the filter the home camera's
        // tile is gone and the garage one stays.
        sheet.find<CheckBox>("home-filter-server-frigate:${garage.id}").isChecked = true
        sheet.find<View>("home-filter-apply").performClick()
        ShadowLooper.idleMainLooper()
        assertNull(activity.tile(key(home, "front_door")))
        assertNotNull(activity.tile(key(garage, "front_door")))

        // A category keeps only its cameras.
        CameraCatalogStore(context).update { it.add("porch", "Porch").label(key(garage, "front_door"), "", setOf("porch")) }
        // The catalog is changed directly through the store, then the filter sheet is opened again
        // to choose the new category.
        val categories = activity.tool("camera-tool-filter")
        categories.find<View>("home-filter-tab-category").performClick()
        categories.find<CheckBox>("home-filter-category-porch").isChecked = true
        categories.find<View>("home-filter-apply").performClick()
        ShadowLooper.idleMainLooper()
        assertNotNull(activity.tile(key(garage, "front_door")))
        // The garage driveway is not labelled porch, so it shows as neither a tile nor a lock, and
        // one row is left.
        assertNull(activity.screen().findViewWithTag<View>("camera-locked:${key(garage, "driveway")}"))
        assertEquals(1, activity.screen().findViewWithTag<LinearLayout>("camera-list").childCount)
    }

    @Test
    fun hiddenCameraAndNewOrderStayAfterARestart() {
        val server = frigate()
        val front = key(server, "front_door")
        val driveway = key(server, "driveway")
        val activity = camerasTab(front, driveway)

        val sheet = activity.tool("camera-tool-order")
        // Turning the switch off hides front_door, and the saved hidden flag is asserted below.
        sheet.find<SwitchCompat>("camera-visibility:$front").isChecked = false
        sheet.find<View>("camera-reorder:$driveway").performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The reorder button opens a popup menu, and the item with id 1 is clicked directly
        // through its listener; the saved order asserted below shows that this puts driveway
        // before front_door.
        org.robolectric.Shadows.shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(1))
        // The sheet is dismissed and the looper idled, so whatever it posts has run before the
        // tiles and stores are checked.
        sheet.dismiss()
        ShadowLooper.idleMainLooper()
        assertNull(activity.tile(front))
        assertTrue(CameraArrangementStore(context).hidden(front))
        assertEquals(listOf(driveway, front), CameraArrangementStore(context).savedOrder())

        // A second launch reads only stored state, so front_door staying out shows that the hidden
        // flag persists.
        val again = launch()
        again.tab(Tab.Cameras)
        again.camerasOf(driveway)
        assertNull(again.tile(front))
    }

    @Test
    fun renamedCameraShowsItsNewName() {
        val server = frigate()
        val front = key(server, "front_door")
        val activity = camerasTab(front)
        // The personalize button on the camera's row in the order sheet opens the rename dialog,
        // which is then the latest dialog.
        activity.tool("camera-tool-order").find<View>("camera-personalize:$front").performClick()
        ShadowLooper.idleMainLooper()
        val rename = ShadowDialog.getLatestDialog()
        rename.find<EditText>("camera-display-name").setText("Porch")
        rename.find<View>("camera-label-save").performClick()
        ShadowLooper.idleMainLooper()
        // displayName falls back to the given "Front Door" only when no name is saved, so "Porch"
        // here comes from the store.
        assertEquals("Porch", CameraCatalogStore(context).load().displayName(front, "Front Door"))
        activity.camerasOf(front)
        // Exactly one view in the tile carries the new name.
        val names = ArrayList<View>().also { activity.tile(front)!!.findViewsWithText(it, "Porch", View.FIND_VIEWS_WITH_TEXT) }
        assertEquals(1, names.size)
    }

    @Test
    fun buttonTurnedOffLeavesTheTiles() {
        val server = frigate()
        val front = key(server, "front_door")
        val activity = camerasTab(front)
        // Walks the whole view tree, because a button that is hidden should still be found;
        // findViewsWithText may leave out views that are not shown.
        fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
        // single fails if the settings button is missing or duplicated, so the test shows that the
        // button stays in the tile and only its visibility changes.
        fun settingsShown() = activity.tile(front)!!.all().single { it.contentDescription == context.getString(R.string.settings) }.isVisible
        assertTrue(settingsShown())
        val sheet = activity.tool("camera-tool-buttons")
        sheet.find<SwitchCompat>("appearance-camera-button:settings").isChecked = false
        sheet.dismiss()
        ShadowLooper.idleMainLooper()
        activity.camerasOf(front)
        assertFalse(settingsShown())
    }

    @Test
    fun cameraPickerKeepsTheRowsThatMatchTheSearch() {
        val server = frigate()
        val activity = launch()
        activity.tab(Tab.Cameras)
        activity.camerasOf(key(server, "front_door"), key(server, "driveway"))
        val picker = activity.tool("camera-tool-picker")
        val search = picker.find<EditText>("camera-picker-search")
        // The filter runs on the text change itself, with no looper idle before the assertions.
        // "drive" matches the driveway row only.
        search.setText("drive")
        assertFalse(picker.find<View>("camera-picker-row:${key(server, "front_door")}").isVisible)
        assertTrue(picker.find<View>("camera-picker-row:${key(server, "driveway")}").isVisible)
        assertFalse(picker.find<TextView>("camera-picker-empty").isVisible)
        // No camera matches, so the empty message is shown.
        search.setText("attic")
        assertTrue(picker.find<TextView>("camera-picker-empty").isVisible)
    }

    @Test
    fun camerasPastTheFreeLimitShowTheLockUntilMovedForward() {
        val home = frigate("Home")
        val garage = frigate("Garage")
        val activity = launch()
        activity.tab(Tab.Cameras)
        val locked = key(garage, "driveway")
        // Two servers with two cameras each give four keys; the first three in the order get tiles
        // and the fourth gets a lock.
        activity.camerasOf(key(home, "front_door"), key(home, "driveway"), key(garage, "front_door"), locked)
        // Billing answers unpaid: the fourth camera of the order is locked and plays nothing.
        assertNotNull(activity.screen().findViewWithTag<View>("camera-locked:$locked"))
        assertNull(activity.tile(locked))
        // Each row's first child is either a tile or a lock placeholder, so counting camera-tile:
        // tags gives the number of unlocked cameras.
        assertEquals(3, activity.screen().findViewWithTag<LinearLayout>("camera-list").let { list ->
            (0 until list.childCount).count { (list.getChildAt(it) as ViewGroup).getChildAt(0).tag.toString().startsWith("camera-tile:") }
        })

        // First in the order, it is one of the free cameras; the one it displaced is locked.
        CameraArrangementStore(context).saveOrder(listOf(locked))
        // The order is changed in the store, and the tabs are checked again on Grid.
        activity.tab(Tab.Grid)
        activity.camerasOf(locked)
        assertNotNull(activity.tile(locked))
        // Moving the locked camera to the front pushes garage front_door out of the free cameras,
        // and it now shows the lock.
        assertNotNull(activity.screen().findViewWithTag<View>("camera-locked:${key(garage, "front_door")}"))
    }

    @Test
    fun tileWhoseServerStopsShowsTheFailureAndARetry() {
        val server = frigate()
        val front = key(server, "front_door")
        val activity = camerasTab(front)
        // Waits for a live frame first, so the failure that follows comes from a stream that was
        // working.
        until { activity.tile(front)!!.frameShown() }
        standIns.single().close()
        // The stream ends: the badge goes and the connection overlay tells why, then retries.
        until { !activity.tile(front)!!.findViewWithTag<View>("frigate-live-badge").isVisible }
        assertTrue(activity.tile(front)!!.findViewWithTag<View>("camera-connection-overlay").isVisible)
    }

    @Test
    fun tileSettingsOpenTheCameraMenuAndItsStreams() {
        val server = frigate()
        val front = key(server, "front_door")
        val activity = camerasTab(front)
        activity.openMenu(front)
        val menu = ShadowDialog.getLatestDialog()
        // The menu's video streams entry opens the streams sheet and closes the menu.
        menu.find<View>("camera-video-streams").performClick()
        ShadowLooper.idleMainLooper()
        // The stream choice lists the camera's go2rtc streams for the tiles and the expanded view.
        val streams = ShadowDialog.getLatestDialog()
        assertTrue(streams is CameraStreamsSheet)
        assertFalse(menu.isShowing)
    }

    @Test
    fun cameraMenuOpensTheTalkScreenForTheCamera() {
        val server = frigate()
        val front = key(server, "front_door")
        val activity = camerasTab(front)
        activity.openMenu(front)
        ShadowDialog.getLatestDialog().find<View>("camera-talk").performClick()
        // The talk screen is started as a new activity, and Robolectric records the intent instead
        // of running it.
        val talk = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
        assertEquals(FrigateTalkActivity::class.java.name, talk.component?.className)
        // The extras carry the server id and the bare camera name, not the arrangement key.
        assertEquals(listOf(server.id, "front_door"), listOf(talk.getStringExtra("server"), talk.getStringExtra("camera")))
    }

    @Test
    fun cameraOfAnotherSourceOpensTheControlsSheet() {
        // An IP camera saved straight to its store, with no Frigate server; its key has the source
        // ip and an empty base URL.
        IpCameraStore(context).save(listOf(IpCamera("porch", "Porch", "http://127.0.0.1:9/video.mjpg")))
        val porch = CameraArrangement.key("ip", "", "porch")
        val activity = camerasTab(porch)
        activity.openMenu(porch)
        // For a camera that is not from Frigate, the gear opens the controls sheet instead of the
        // Frigate camera menu.
        assertTrue(ShadowDialog.getLatestDialog() is CameraControlsSheet)
    }

    @Test
    fun cameraMenuSwitchTurnsAFeatureOffOnTheServer() {
        val server = frigate()
        val front = key(server, "front_door")
        val activity = camerasTab(front)
        activity.openMenu(front)
        val recordings = ShadowDialog.getLatestDialog().find<androidx.appcompat.widget.SwitchCompat>("frigate-feature-recordings")
        assertTrue(recordings.isChecked)
        recordings.performClick()
        fun recorded() = OkHttpClient().newCall(okhttp3.Request.Builder().url("${server.baseUrl}/api/config").header("Authorization", "Bearer ${server.token}").build())
            .execute().use { org.json.JSONObject(it.body!!.string()).getJSONObject("cameras").getJSONObject("front_door").getJSONObject("record").getBoolean("enabled") }
        // Waits until the switch is usable again and the server reports recording off, which shows
        // the request has completed.
        until { recordings.isEnabled && !recorded() }
        assertFalse(recordings.isChecked)
    }

    @Test
    fun cameraMenuSwitchWhoseChangeFailsGoesBackWithoutSendingAgain() {
        val front = key(frigate(), "front_door")
        val activity = camerasTab(front)
        activity.openMenu(front)
        val recordings = ShadowDialog.getLatestDialog().find<SwitchCompat>("frigate-feature-recordings")
        // The server is closed before the click, so the change fails when the switch is flipped.
        standIns.single().close()
        // The toast count before the click, to count only the toasts the click causes.
        val toasts = ShadowToast.shownToastCount()
        recordings.performClick()
        until { ShadowToast.shownToastCount() > toasts }
        // After the first failure toast, waits a further second and idles, so a second failing
        // request would have time to show its own toast.
        Thread.sleep(1000)
        ShadowLooper.idleMainLooper()
        // The switch goes back once: going back sends no opposite change, so one failure is told.
        assertTrue(recordings.isChecked && recordings.isEnabled)
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun serverThatRefusesTheSessionShowsWhyAndNoTiles() {
        val standIn = FrigateStandIn("--user", "admin", "--password", "pw").also(standIns::add)
        FrigateServerStore(context).upsert(FrigateServer(FrigateServerStore.newId(), "Home", standIn.url, "admin", "expired", password = "wrong"))
        val activity = launch()
        activity.tab(Tab.Cameras)
        val status = activity.screen().findViewWithTag<TextView>("camera-tab-status")
        // Waits for a status that is neither empty nor the loading text, so it is the error the
        // tab reports.
        until { status.text.isNotEmpty() && status.text != context.getString(R.string.loading) }
        assertTrue(status.isVisible)
        // The tab shows its empty view instead of tiles.
        assertNotNull(activity.screen().findViewWithTag<View>("camera-tab-empty"))
    }

    @Test
    fun tileOpensTheCameraExpandedOnItsLiveStream() {
        val server = frigate()
        val front = key(server, "front_door")
        val activity = camerasTab(front)
        // Clicking a tile opens the expanded view over the tab.
        activity.tile(front)!!.performClick()
        ShadowLooper.idleMainLooper()
        assertNotNull(activity.screen().findViewWithTag<View>("expanded-camera"))
        // The player is given Frigate's live MSE transport for the camera; the tiles pause meanwhile.
        val player = requireNotNull(activity.currentPlayer)
        assertEquals("fenberix-live://frigate", player.currentMediaItem?.localConfiguration?.uri.toString())
        // The tile's live badge goes away while the expanded view is open.
        until { !activity.tile(front)!!.findViewWithTag<View>("frigate-live-badge").isVisible }

        // Back closes the expanded view and releases the player, and the tile then plays frames
        // again.
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertNull(activity.screen().findViewWithTag<View>("expanded-camera"))
        assertNull(activity.currentPlayer)
        until { activity.tile(front)!!.frameShown() }
    }

    @Test
    fun expandedCameraWhoseVideoIsRefusedFallsBackToMjpeg() {
        val server = frigate()
        // The stand-in offers no codec the app accepts, but still sends JPEG frames.
        val live = java.io.File(standIns.single().data, "live.json")
        // Every bracketed list in live.json whose first item is a quoted string is replaced by an
        // empty list.
        live.writeText(live.readText().replace(Regex("\\[\"[^\\]]*\\]"), "[]"))
        val front = key(server, "front_door")
        val activity = camerasTab(front)
        activity.tile(front)!!.performClick()
        ShadowLooper.idleMainLooper()
        val expanded = activity.screen().findViewWithTag<View>("expanded-camera")
        // The expanded view falls back to its own JPEG image with a live badge instead of the
        // video player.
        until { expanded.findViewWithTag<View>("expanded-live-image").isVisible && expanded.findViewWithTag<View>("expanded-live-badge").isVisible }
        // The fallback is announced by a toast with the preview quality text.
        assertEquals(context.getString(R.string.tv_preview_quality), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }
}
