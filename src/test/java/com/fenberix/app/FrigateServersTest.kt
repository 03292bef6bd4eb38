/*
 * Drives FrigateServersActivity as a user would, finding views by tag, typing into its form fields
 * and tapping buttons. Results are checked in FrigateServerStore and in the status texts. Logins
 * and version checks answer off the main thread, so until keeps idling the main looper and
 * sleeping until a condition holds or 20 seconds pass. The offline server serves as an already
 * saved entry whose row is expected to read "Frigate offline". The last test calls
 * frigateServerUrl directly to check how typed addresses are normalised.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The Frigate servers screen (FrigateServersActivity) driven as a user does, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class FrigateServersTest {
    /**
     * Getters, so each use reads the current application and a new store over it.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val store get() = FrigateServerStore(context)
    /**
     * Saved with a password and token, so renaming or reconnecting has a session to keep.
     */
    private val offline = FrigateServer("home", "Home", "http://127.0.0.1:9", "admin", "token", password = "pw")

    @Before
    fun keys() {
        TestAndroidKeyStore.install()
        // A saved server schedules the alert checks through WorkManager, which the manifest's startup
        // provider sets up; Robolectric creates providers only when asked, and WorkManager once per run.
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    /**
     * Each pair becomes a string extra. setup() takes the activity through create, start and
     * resume before the test touches it.
     */
    private fun open(vararg extras: Pair<String, String>): Activity {
        val intent = Intent(context, FrigateServersActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(FrigateServersActivity::class.java, intent).setup().get()
    }

    /**
     * Searches the whole window, and the failure message names the missing tag.
     */
    private fun Activity.find(tag: String): View = requireNotNull(window.decorView.findViewWithTag(tag)) { "no view $tag" }
    private fun Activity.text(tag: String) = (find(tag) as TextView).text.toString()
    private fun Activity.type(tag: String, value: String) = (find(tag) as EditText).setText(value)
    private fun Activity.tap(tag: String) {
        find(tag).performClick()
        // Idling after the click runs any posted UI updates before the next assertion reads the
        // screen.
        ShadowLooper.idleMainLooper()
    }

    private fun Activity.fill(name: String, url: String, user: String, password: String) {
        type("frigate-name", name)
        type("frigate-server", url)
        type("frigate-user", user)
        type("frigate-password", password)
    }

    /** Runs the main looper until [condition] holds, while the login and status calls answer. */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // check throws IllegalStateException "timed out" once 20 seconds have passed.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            ShadowLooper.idleMainLooper()
            // The sleep gives the background calls time to answer between looper passes.
            Thread.sleep(50)
        }
    }

    @Test
    fun addedServerLogsInAndIsListedBesideTheOthers() = FrigateStandIn("--user", "admin", "--password", "pw").use { frigate ->
        store.upsert(offline)
        // The existing entry is saved before the screen opens, so the list shows it.
        val screen = open()
        screen.tap("frigate-add")
        screen.fill("Garden", frigate.url, "admin", "pw")
        screen.tap("frigate-connect")

        until { store.load().size == 2 }
        // The new server is taken as the last entry, after the one saved first.
        val saved = store.load().last()
        assertEquals(listOf("Garden", frigate.url, "admin", "pw"), listOf(saved.name, saved.baseUrl, saved.username, saved.password))
        // The token must have three dot-separated parts and must not yet be expired.
        assertTrue(saved.token.split('.').size == 3 && !frigateSessionExpired(saved.token))
        // Back on the list, each row's version check reports on its server.
        until { screen.text("frigate-state:${saved.id}") == "Connected Garden" }
        // The unreachable entry's row reports offline while the new one reports connected.
        until { screen.text("frigate-state:home") == "Frigate offline" }
    }

    @Test
    fun refusedLoginShowsAnErrorAndSavesNothing() = FrigateStandIn("--user", "admin", "--password", "pw").use { frigate ->
        val screen = open()
        screen.tap("frigate-add")
        screen.fill("Garden", frigate.url, "admin", "wrong")
        screen.tap("frigate-connect")

        // A wrong password gives the invalid-access status and saves nothing.
        until { screen.text("frigate-status") == "Connection access invalid" }
        assertEquals(emptyList<FrigateServer>(), store.load())
    }

    /** Mistakes in the form stop before any login: an empty field, a bad local route, a URL already saved. */
    @Test
    fun formMistakesAreShownBeforeLogin() {
        store.upsert(offline)
        val screen = open()
        screen.tap("frigate-add")
        // An empty password stops at "bad fields" without a login.
        screen.fill("Garden", "http://127.0.0.1:5000", "admin", "")
        screen.tap("frigate-connect")
        assertEquals("Frigate bad fields", screen.text("frigate-status"))

        screen.type("frigate-password", "pw")
        // A local route to a public address is refused.
        screen.type("local-route-url", "http://8.8.8.8:5000")
        screen.tap("frigate-connect")
        assertEquals("Local route invalid", screen.text("frigate-status"))

        screen.type("local-route-url", "")
        screen.type("frigate-server", "127.0.0.1:9/")
        screen.tap("frigate-connect")
        assertEquals("Frigate duplicate", screen.text("frigate-status"))
        // None of the three refusals changed the store.
        assertEquals(listOf(offline), store.load())
    }

    /** Saving the name skips the login: the session is kept, the local route is added. */
    @Test
    fun editedNameAndLocalRouteKeepTheSession() {
        store.upsert(offline)
        val screen = open()
        // Tapping a row opens that server's edit form by its id.
        screen.tap("frigate-server:home")
        screen.type("frigate-name", "Porch")
        screen.type("local-route-url", "http://192.168.1.20:5000")
        screen.type("local-route-network", "192.168.1.0/24")
        screen.tap("frigate-rename")

        // Equal to offline with only the name and route changed, so the token "token" was kept and
        // no login ran.
        assertEquals(
            offline.copy(name = "Porch", localRoute = LocalServerRoute("http://192.168.1.20:5000", "192.168.1.0/24")),
            store.load().single(),
        )
        // Saving returns to the list, where the add button shows again.
        assertTrue(screen.find("frigate-add").isShown)
    }

    /** The reconnect request other screens send opens that server's form; saving logs in again. */
    @Test
    fun reconnectRequestRenewsTheSession() = FrigateStandIn("--user", "admin", "--password", "pw").use { frigate ->
        store.upsert(offline.copy(baseUrl = frigate.url, token = "stale"))
        val screen = open("frigate-reconnect-id" to "home")
        // The reconnect form is prefilled with the saved password.
        assertEquals("pw", screen.text("frigate-password"))
        screen.tap("frigate-connect")

        until { store.load().single().token != "stale" }
        assertFalse(frigateSessionExpired(store.load().single().token))
        // The same id remains, so reconnecting updates the entry instead of adding another.
        assertEquals("home", store.load().single().id)
    }

    @Test
    fun removalAsksFirst() {
        store.upsert(offline)
        val screen = open()
        screen.tap("frigate-server:home")
        screen.tap("frigate-remove")
        // Still saved, because removal waits for the confirmation dialog.
        assertEquals(1, store.load().size)

        // Accepting in the dialog's own window performs the removal.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>("confirmation-accept").performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<FrigateServer>(), store.load())
        assertTrue(screen.find("frigate-add").isShown)
    }

    /** A server picked in the network discovery sheet arrives as discoveredEndpoint and fills the add form. */
    @Test
    fun discoveredEndpointFillsTheAddForm() {
        // An address with no scheme and a trailing slash is normalised to http without the slash.
        val screen = open("discoveredEndpoint" to "192.168.1.2:5000/")
        screen.tap("frigate-add")
        assertEquals("http://192.168.1.2:5000", screen.text("frigate-server"))
    }

    @Test
    fun addIsDisabledAtTwentyServers() {
        // Distinct path suffixes make the 20 URLs unique, so none is refused as a duplicate.
        repeat(20) { store.upsert(offline.copy(id = "s$it", baseUrl = "http://127.0.0.1:9/$it")) }
        assertFalse(open().find("frigate-add").isEnabled)
    }

    @Test
    fun serverUrlIsNormalisedAndRefusesCredentialsQueriesAndFragments() {
        // Whitespace is trimmed, http is added, and the trailing /api/ is cut.
        assertEquals("http://192.168.1.2:5000", frigateServerUrl(" 192.168.1.2:5000/api/ "))
        // The path is cut at its api segment, while the /frigate prefix before it is kept.
        assertEquals("https://nvr.example.com/frigate", frigateServerUrl("https://nvr.example.com/frigate/api/login"))
        // Empty input, user info, a query or a fragment all throw.
        listOf("", "http://user:pw@nvr.example.com", "http://nvr.example.com/?a=1", "http://nvr.example.com/#top").forEach {
            assertThrows(IllegalArgumentException::class.java) { frigateServerUrl(it) }
        }
    }
}
