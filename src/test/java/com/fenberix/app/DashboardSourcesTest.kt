package com.fenberix.app

import android.app.Activity
import android.view.View
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The dashboard across sources (the cloud feature switched on by test code, Pro bound by test code):
 * the Home Assistant device picker of Settings › Gateways, the common dashboard migrated from the
 * sources' older layouts, and merging a device seen through two accounts.
 */
@RunWith(RobolectricTestRunner::class)
class DashboardSourcesTest : LauncherTest() {
    private val cloud by lazy { CloudStandIn() }
    private val ha by lazy { HomeAssistantStandIn() }
    private val started = mutableListOf<AutoCloseable>()

    @Before fun featureOn() = cloudFeature(true)

    @After fun close() {
        cloudFeature(false)
        bindBilling(null)
        started.forEach { it.close() }
    }

    /** A Home Connect account saved as the setup saves it (the broker's grant), its washer chosen; [layout] its older own layout. */
    private fun account(layout: Boolean = false): CloudMaisonConnection {
        if (cloud !in started) started += cloud
        val now = System.currentTimeMillis() / 1000
        val session = CloudMaisonBrokerClient().start(CloudMaisonProvider.HOME_CONNECT, CloudMaisonOAuthProof.create("home-connect", now), now)
        cloud.browse(cloud.browse(session.authorizationUrl))
        val grant = CloudMaisonBrokerClient().redeem(session, now)
        val blank = CloudMaisonConnection.create(CloudMaisonProvider.HOME_CONNECT, "Home Connect", emptySet(), grant.accessToken, grant.refreshToken, grant.brokerCapability, grant.expiresAt)
        val washer = CloudMaisonCatalogueClient.transient(blank).use { it.catalogue() }.first { it.name.contains("Washer") }.entityId
        val connection = blank.withSelection(setOf(washer))
        assertTrue(CloudMaisonConnectionStore(context).replace(null, connection))
        if (layout) assertTrue(HaDashboardStore(context, connection.layoutBase).saveDocument(HaDashboardDocument.initial(HaDashboardLayout(3).add(washer, "washer"))))
        return connection
    }

    private fun homeAssistant() = ha.also {
        started += it
        HomeAssistantStore(context).save(HomeAssistantConnection(it.url, it.token, emptyList()))
    }

    private val dialog get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    /** Taps the shown view whose tag starts with [prefix], on the screen or its sheet. */
    private fun tapTag(prefix: String) {
        fun find() = (listOfNotNull(dialog) + screen.window.decorView).flatMap { it.shown() }.firstOrNull { (it.tag as? String)?.startsWith(prefix) == true }
        until { find() != null }
        find()!!.performClick()
        idle()
    }

    private lateinit var screen: Activity
    private fun modules() = screen.shown().count { (it.tag as? String)?.startsWith("ha-dashboard-module:") == true }

    /** Settings › Home dashboard with Pro: the common dashboard of the saved sources. */
    private fun dashboard() {
        bindBilling(true)
        // Cloud accounts alone leave the launcher on its welcome: the user explores into the tabs.
        launch().apply { findViewById<View>(android.R.id.content).findViewWithTag<View>("welcome-explore")?.performClick(); idle(); tap(Tab.Settings.label); tap(text(R.string.ha_dashboard_open)) }
        screen = next(HomeAssistantDashboardActivity::class.java)
    }

    @Test
    fun theGatewayDevicePickerImportsHomeAssistantDevicesIntoTheDashboard() {
        homeAssistant()
        bindBilling(true)
        val main = launch().also { screen = it }
        main.tap(Tab.Settings.label)
        main.tap(text(R.string.gateway_title))
        tapTag("gateway-add")
        tapTag("gateway-connect:ha")
        until { main.shown().any { it.tag == "maison-ha-devices-save" } }
        main.shown().first { (it.tag as? String)?.startsWith("maison-ha-object:") == true && it.shows("Porch") }.performClick()
        tapTag("maison-ha-devices-save")
        tapTag("maison-ha-devices-open")
        screen = next(HomeAssistantDashboardActivity::class.java)
        until { screen.shows("Porch, " + text(R.string.ha_dashboard_off)) }
        assertEquals(1, modules())
    }

    @Test
    fun theCommonDashboardShowsBothAccountsOlderLayouts() {
        account(layout = true)
        account(layout = true)
        dashboard()
        until { modules() == 2 }
        assertEquals(2, HaDashboardStore(context, COMMON_MAISON_BASE).document(3).selected.layout.modules.size)
    }

    @Test
    fun aWasherSeenThroughTwoAccountsIsMergedIntoOneCard() {
        account(layout = true)
        account(layout = true)
        dashboard()
        until { modules() == 2 }
        tapTag("maison-duplicates-banner")
        tapTag("maison-duplicates-review:")
        tapTag("maison-duplicates-confirm")
        tapTag("maison-duplicates-source:")
        tapTag("maison-duplicates-save")
        until { modules() == 1 }
        val store = MaisonDuplicateStore(context)
        val merged = store.load()
        assertEquals(1, merged.groups.size)
        // A save from a state read before the merge is refused and changes nothing.
        assertFalse(store.save(MaisonDuplicateState(), MaisonDuplicateState()))
        assertEquals(merged, store.load())
    }

    /**
     * The plan moves a source's older layout onto its routed ids once, then writes nothing; an invalid
     * older layout or an import record without a common dashboard stops it.
     */
    @Test
    fun migrationPlanRules() {
        val sources = HomeAssistantConnection("http://homeassistant.local:8123", "token", emptyList()).let { listOf(HaDashboardSource.Direct(it)) }
        val legacy = HaDashboardStore(context, "http://homeassistant.local:8123").run {
            assertTrue(saveDocument(HaDashboardDocument.initial(HaDashboardLayout(3).add("light.hall", "hall"))))
            context.getSharedPreferences("fenberix-ha-dashboard", 0).all.filterValues { it is String }.mapValues { it.value as String }
        }
        val first = planCommonHaDashboardMigration(legacy, sources, 3)
        assertEquals("light.common_" + commonHaHash(sources[0].key + "\u0000light.hall"), first.result.document.selected.layout.modules.single().entityId)
        assertEquals(emptyMap<String, String>(), planCommonHaDashboardMigration(legacy + first.writes, sources, 3).writes)
        val broken = legacy.mapValues { (key, value) -> if (key.startsWith("v")) value.replace("light.hall", "not an entity") else value }
        assertThrows(IllegalArgumentException::class.java) { planCommonHaDashboardMigration(broken, sources, 3) }
        val record = mapOf("common-maison-imports-v1-${commonHaHash(COMMON_MAISON_BASE)}-3" to "[\"${"a".repeat(64)}\"]")
        assertThrows(IOException::class.java) { planCommonHaDashboardMigration(record, sources, 3) }
    }

    /** Google Home's pieces: a read counts only while nothing changed since it began; readings become entities. */
    @Test
    fun googleHomeRules() {
        val session = GoogleHomeSession()
        session.resume()
        assertEquals(null, session.beginRead())
        session.permissions(true)
        session.selectStructure("home-1")
        val read = requireNotNull(session.beginRead())
        assertTrue(session.accepts(read))
        session.pause()
        session.resume()
        assertFalse(session.accepts(read))
        fun entity(online: Boolean, reading: GoogleHomeReading) = googleHomeEntity("home-1", "device", "Lamp", online, reading, powerSupported = true)
        assertFalse(entity(true, GoogleHomeReading("light", "on", "", "")).readOnly)
        assertEquals("unavailable", entity(false, GoogleHomeReading("light", "on", "", "")).state)
        assertEquals("unknown", entity(true, GoogleHomeReading("sensor", "999", "°C", "temperature")).state)
    }
}
