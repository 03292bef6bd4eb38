/*
 * Drives HomeAssistantDashboardActivity and MainActivity under Robolectric against
 * HomeAssistantStandIn. saved() writes a connection and an HaDashboardDocument straight into the
 * stores, and bindBilling turns Pro on or off. dashboard() opens the activity as a user would,
 * through the Settings row, then builds it from the intent the launcher started. Views are found
 * by tag, and ha.printed checks the service calls the server received. After each test the
 * activities go newest first, the server is closed if saved() marked it started, and billing is
 * unbound. The last tests call the layout, counter, home-block and access functions directly.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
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

/**
 * The home dashboard against the Home Assistant stand-in: opened from Settings behind the pro gate,
 * its pages as tabs and tiles, their controls, edit mode with undo, the organiser and search, and
 * the Home Assistant blocks on the launcher's Home tab.
 */
@RunWith(RobolectricTestRunner::class)
class HomeDashboardTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Every activity built here, newest last; root and close() both rely on that order.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    /**
     * Lazy; saved() sets started before touching it, so close() knows to close it.
     */
    private val ha by lazy { HomeAssistantStandIn() }
    private var started = false

    @Before
    fun keys() = TestAndroidKeyStore.install()

    @After
    fun close() {
        // Newest first, so the dashboard goes before the launcher that opened it.
        controllers.reversed().forEach { it.pause().stop().destroy() }
        if (started) ha.close()
        // Clears what bindBilling set, after the activities are destroyed.
        bindBilling(null)
    }

    private fun text(id: Int) = context.getString(id)
    private fun idle() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

    private fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
    private fun View.label() = ((this as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) ?: contentDescription?.toString()).orEmpty()
    /**
     * True when this view or any descendant is shown with exactly that label.
     */
    private fun View.shows(label: String) = all().any { it.isShown && it.label() == label }
    /**
     * Waits for the tagged view to show, since it may appear only after earlier work, then clicks
     * it and idles.
     */
    private fun View.tap(tag: String) {
        until { findViewWithTag<View>(tag)?.isShown == true }
        findViewWithTag<View>(tag).performClick()
        idle()
    }
    /**
     * The newest dialog's root; once a second sheet opens, this returns that one.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** The launcher on its Settings tab, tapping the dashboard's row. */
    private fun openFromSettings(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup().also { controllers += it }.get()
        // Lets the launcher's loading delay pass before the tab is clicked.
        ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS)
        // The last view containing the Settings label, clicked through its parent.
        ArrayList<View>().also { main.window.decorView.findViewsWithText(it, Tab.Settings.label, View.FIND_VIEWS_WITH_TEXT) }.last().let { (it.parent as View).performClick() }
        idle()
        // The row is found by its label and tapped through its first clickable ancestor.
        val row = main.window.decorView.all().first { it.isShown && it.label() == text(R.string.ha_dashboard_open) }
        generateSequence(row) { it.parent as? View }.first { it.isClickable }.performClick()
        idle()
        return main
    }

    /** A saved connection to the stand-in, and its dashboard saved with [pages] (the first one shown). */
    private fun saved(vararg pages: Pair<String, HaDashboardLayout>) {
        // Set before ha is first touched below, so close() shuts the server even if a later step
        // fails.
        started = true
        HomeAssistantStore(context).save(HomeAssistantConnection(ha.url, ha.token, emptyList()))
        // Only the first layout is used; its title is not passed on, and the tests give it as "",
        // the title the organiser test then expects on the first page.
        var doc = HaDashboardDocument.initial(pages.first().second)
        // Each further page gets its lowercased title as id ("Garden" gives garden, the id in tab
        // and room tags); the layout goes to selectedId, relying on add to select the page it
        // made.
        pages.drop(1).forEach { (title, layout) -> doc = doc.add(title, id = title.lowercase()).let { it.update(it.selectedId, layout) } }
        // Selecting home puts the first page on show; saveDocument must report success.
        assertTrue(HaDashboardStore(context, ha.url).saveDocument(doc.select("home")))
    }

    /**
     * Each entity gets its domain as module id, so "light.living_room" becomes light and its tag
     * ha-dashboard-module:light; two entities of one domain would share an id.
     */
    private fun layout(vararg entities: String) = entities.fold(HaDashboardLayout(3)) { layout, id -> layout.add(id, id.substringBefore('.')) }

    /** The dashboard opened with Pro (bound by test code), once its tiles show the stand-in's states. */
    private fun dashboard(vararg pages: Pair<String, HaDashboardLayout>): HomeAssistantDashboardActivity {
        saved(*pages)
        // Pro is bound before the row is tapped, so it opens the dashboard and not the paywall.
        bindBilling(true)
        openFromSettings()
        // The Settings row started the dashboard; it is built from that intent here.
        val next = requireNotNull(shadowOf(context).nextStartedActivity)
        val screen = Robolectric.buildActivity(HomeAssistantDashboardActivity::class.java, next).setup().also { controllers += it }.get()
        // Every caller puts light.living_room on the first page; its label reading on shows that
        // the server's states have loaded.
        until { screen.window.decorView.shows("Living Room, " + text(R.string.ha_dashboard_on)) }
        return screen
    }

    /**
     * After dashboard(), the last controller is the dashboard, so root is its window.
     */
    private val root get() = controllers.last().get().window.decorView

    @Test
    fun withoutProTheDashboardRowOpensThePaywall() {
        saved("" to layout("light.living_room"))
        // Pro is off here, so the same row leads elsewhere.
        bindBilling(false)
        openFromSettings()
        assertEquals("com.fenberix.app.PremiumAccessActivity", shadowOf(context).nextStartedActivity.component?.className)
        // Exactly one activity was started: the paywall, with nothing after it.
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun withProThePagesAreTabsAndTheTilesShowTheStandInsStates() {
        dashboard("" to layout("light.living_room", "cover.garage_door"), "Garden" to layout("switch.porch"))
        assertNotNull(root.findViewWithTag<View>("ha-dashboard-tab:home"))
        // The garage cover's tile value starts with the closed text.
        assertTrue(root.findViewWithTag<TextView>("ha-tile-value:cover").text.startsWith(text(R.string.ha_opening_closed)))
        // Switches to the second page by its lowercased id.
        root.tap("ha-dashboard-tab:garden")
        until { root.shows("Porch, " + text(R.string.ha_dashboard_off)) }
    }

    @Test
    fun tappingALightTurnsItOffInHomeAssistant() {
        dashboard("" to layout("light.living_room"))
        // The light is on at the server, so a tap turns it off; the tile then reads off.
        root.tap("ha-dashboard-module:light")
        assertEquals("service light/turn_off light.living_room", ha.printed("service ", idle = ::idle))
        until { root.shows("Living Room, " + text(R.string.ha_dashboard_off)) }
    }

    @Test
    fun aCardRemovedInEditModeComesBackWithUndo() {
        dashboard("" to layout("light.living_room", "switch.porch"))
        // Edit mode, then the switch card's options, then remove from the sheet.
        root.tap("ha-dashboard-edit")
        root.tap("ha-dashboard-options:switch")
        sheet().tap("ha-dashboard-option:remove")
        until { root.findViewWithTag<View>("ha-dashboard-module:switch") == null }
        root.tap("ha-dashboard-undo")
        until { root.findViewWithTag<View>("ha-dashboard-module:switch") != null }
        // Undo is stored too: the saved page holds both cards again.
        assertEquals(2, HaDashboardStore(context, ha.url).document(3).selected.layout.modules.size)
    }

    @Test
    fun theOrganiserAddsAPageAndSearchFindsACardOnAnother() {
        dashboard("" to layout("light.living_room"), "Garden" to layout("switch.porch"))
        root.tap("ha-dashboard-add")
        sheet().tap("ha-organizer-add-tab")
        // The name field is a container; its first EditText takes the title.
        sheet().findViewWithTag<View>("ha-organizer-name").all().filterIsInstance<EditText>().first().setText("Attic")
        sheet().tap("ha-organizer-save")
        until { root.all().any { it.isShown && it.label() == "Attic" } }
        // The new page is appended after the two saved ones.
        assertEquals(listOf("", "Garden", "Attic"), HaDashboardStore(context, ha.url).document(3).pages.map { it.title })

        root.tap("ha-dashboard-search")
        // The query matches the porch switch on the garden page; the result tag names page and
        // module.
        root.findViewWithTag<EditText>("maison-search-query").setText("porch")
        root.tap("maison-search-result:garden:switch")
        until { root.shows("Porch, " + text(R.string.ha_dashboard_off)) }
    }

    @Test
    fun theClimateCardRaisesTheTargetInHomeAssistant() {
        dashboard("" to layout("light.living_room", "climate.living_room"))
        root.tap("ha-dashboard-module:climate")
        // Step 1 on the climate sheet raises the target, sent as set_temperature.
        sheet().tap("ha-climate-step:1")
        assertEquals("service climate/set_temperature climate.living_room", ha.printed("service ", idle = ::idle))
    }

    @Test
    fun theLightsCounterCountsTheLightsThatAreOn() {
        val counter = HaCounterSpec("lights", "on", "detailed", listOf("light.living_room", "light.front_door_floodlight"))
        // The counter is added as local module count, carrying the encoded spec.
        dashboard("" to layout("light.living_room").addLocal("counter", "Lights", counter.encode(), "count"))
        // Waits for the value built from "1" light on out of 2 listed.
        until { root.findViewWithTag<TextView>("ha-counter-value:count")?.text == context.getString(R.string.ha_room_count_value, "1", 2) }
        root.tap("ha-dashboard-module:count")
        // Opening the counter lists a row per id, the floodlight among them.
        assertNotNull(sheet().findViewWithTag<View>("ha-counter-row:light.front_door_floodlight"))
    }

    @Test
    fun theHomeTabShowsTheDashboardsRoomsBelowTheActivityCard() {
        // Two pages, the second holding a temperature sensor.
        saved("" to layout("light.living_room"), "Garden" to layout("switch.porch", "sensor.living_room_temperature"))
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup().also { controllers += it }.get()
        ShadowLooper.idleMainLooper(LOADING_MIN_VISIBLE_MS, TimeUnit.MILLISECONDS)
        ArrayList<View>().also { main.window.decorView.findViewsWithText(it, Tab.Home.label, View.FIND_VIEWS_WITH_TEXT) }.last().let { (it.parent as View).performClick() }
        // The room block for the garden page may show only after loading, so it is awaited.
        until { main.window.decorView.findViewWithTag<View>("ha-home-room:garden")?.isShown == true }
        // The sensor's value is shown with its unit inside that block.
        assertTrue(main.window.decorView.findViewWithTag<View>("ha-home-room:garden").shows("21.5 °C"))
    }

    /** Counters count only readable on/off states of their own domain; a spec of another domain does not decode. */
    @Test
    fun counterSpecsAndValues() {
        val light = { id: String, state: String -> HaDashboardEntity(id, id, state, "", "", "") }
        val spec = HaCounterSpec("lights", "off", "compact", listOf("light.a", "light.b", "light.c"))
        val states = listOf(light("light.a", "on"), light("light.b", "off")).associateBy { it.entityId }
        // Counting off: light.b is off and listed, light.a is on and light.c has no state, so 1 of
        // 3, with 1 unreadable.
        assertEquals(HaCounterValue(1, 3, 1, listOf("light.b")), haCounterValue(spec, states, false))
        // Encoding then decoding gives the same spec.
        assertEquals(spec, HaCounterSpec.decode(spec.encode()))
        // Refused for a switch id in a lights counter; the next line is refused for version 2.
        assertNull(HaCounterSpec.decode("""{"version":1,"type":"lights","state":"on","format":"compact","ids":["switch.a"]}"""))
        assertNull(HaCounterSpec.decode("""{"version":2,"type":"lights","state":"on","format":"compact","ids":["light.a"]}"""))
    }

    /** New cards go below the last heading; wide domains take the whole row; a full page takes no more. */
    @Test
    fun layoutPlacesNewCards() {
        val layout = HaDashboardLayout(3).add("light.a", "a").add("weather.home", "w").add("camera.c", "c")
        // The light takes one column; weather and camera take the whole row.
        assertEquals(listOf(1, 3, 3), layout.modules.map { it.width })
        // Weather is also two rows high.
        assertEquals(2, layout.modules.single { it.id == "w" }.height)
        val full = (1..30).fold(HaDashboardLayout(3)) { l, i -> l.add("light.l$i", "l$i") }
        // A 31st card is refused: the layout comes back equal and still holds 30.
        assertEquals(full, full.add("light.more", "more"))
        assertEquals(30, full.modules.size)
    }

    /** Home blocks read only valid page ids, at most 12; openings are doors and windows that are binary sensors. */
    @Test
    fun homeBlockRefsAndOpenings() {
        assertEquals(setOf("home", "garden"), haHomeRefs("""["home","garden"]"""))
        // One bad id refuses the whole list; so do 13 ids, one over the limit.
        assertEquals(emptySet<String>(), haHomeRefs("""["home","bad id!"]"""))
        assertEquals(emptySet<String>(), haHomeRefs(org.json.JSONArray((1..13).map { "p$it" }).toString()))
        // A door-class binary sensor is an opening; a motion-class one is not.
        assertTrue(haOpening(HaDashboardEntity("binary_sensor.d", "d", "on", "", "", "door")))
        assertTrue(!haOpening(HaDashboardEntity("binary_sensor.m", "m", "on", "", "", "motion")))
        // Without Pro, access is refused unless the private preview flag is set.
        assertTrue(!HaDashboardAccess.allowed(pro = false) && HaDashboardAccess.allowed(privatePreview = true, pro = false))
    }
}
