/*
 * Checks that EventReviewStore saves review entries to a file in noBackupFilesDir, where a second
 * instance reads them back, and that the note is not in plain text there. A file it cannot read
 * makes both load and update throw IOException, and the file keeps its bytes.
 */
package com.fenberix.app

import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventReviewStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val source = eventReviewSourceKey("camera")
    private val event = NativeEvent("1700000000.5-abc", "porch", "Person", "person", null, "10:00", 1_700_000_000.5, null, null)

    @Before
    fun keys() = TestAndroidKeyStore.install()

    /** A note saved through one store is read back by another, and is not on disk in clear. */
    @Test
    fun notePersistsEncryptedAcrossStores() {
        EventReviewStore(context).update { it.put(source, event, "Porch", "parcel left", 5L) }

        // A new store instance reads, so the note has to come from the file.
        val entry = EventReviewStore(context).load().find(source, event)
        assertEquals("parcel left", entry?.note)
        val stored = File(context.noBackupFilesDir, EventReviewStore.fileName(context)).readBytes()
        // ISO_8859_1 maps each byte to one character, so the search runs over the raw bytes.
        assertFalse(String(stored, Charsets.ISO_8859_1).contains("parcel left"))
    }

    /** A damaged file is reported, not read as empty, and an update leaves it as it was. */
    @Test
    fun damagedFileIsNeitherEmptyNorOverwritten() {
        val file = File(context.noBackupFilesDir, EventReviewStore.fileName(context))
        file.parentFile!!.mkdirs()
        // Holds the bytes 0 to 63 in order, which the test expects the store to reject.
        val damaged = ByteArray(64) { it.toByte() }
        file.writeBytes(damaged)

        assertThrows(IOException::class.java) { EventReviewStore(context).load() }
        assertThrows(IOException::class.java) { EventReviewStore(context).update { it.put(source, event, "Porch", "x", 1L) } }
        // A byte-for-byte match shows that the failed update wrote nothing.
        assertArrayEquals(damaged, file.readBytes())
    }
}
