/*
 * Lists a camera's recorded dav and mp4 files within one time range through a Dahua device's HTTP
 * media-file finder. history resolves a time zone (the override, or one derived from the device's
 * NTP and Locales config), creates a finder object, submits the search and pages through results
 * with findNextFile. Paging stops on an empty page, a repeated page, a later page that adds
 * nothing, the page cap or a 25-second deadline. Recordings are deduplicated by id and returned
 * newest first with a truncation flag. Once a finder exists it is closed and destroyed on a
 * short-timeout session, and one lock makes history calls exclusive and refuses them after close.
 */
package com.fenberix.app

import java.io.Closeable
import java.io.IOException
import java.security.MessageDigest
import java.util.Calendar
import java.util.Date
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class DahuaHistoryClient(
    private val camera: IpCamera,
    timeZoneOverride: String? = null,
    private val dstSavingsMinutes: Int? = null,
) : Closeable {
    /**
     * Unknown zone ids are rejected here, because TimeZone.getTimeZone would otherwise quietly
     * fall back to GMT.
     */
    private val overrideZone = timeZoneOverride?.let {
        require(it in TimeZone.getAvailableIDs().toSet())
        TimeZone.getTimeZone(it)
    }

    init {
        // When given, the daylight saving amount must be 1 to 180 minutes; it is handed to
        // dahuaTimeZone.
        dstSavingsMinutes?.also { require(it in 1..180) }
    }

    private val channel = requireNotNull(camera.dahua)
    private val session = DahuaSession(camera)
    private val lock = Any()

    @Volatile
    private var closed = false
    /**
     * Only changed under lock; it makes a second concurrent history call fail the check in
     * history.
     */
    private var reading = false

    fun history(start: Double, end: Double): ProviderHistoryPage {
        // The abs checks reject NaN and infinities, since comparisons with NaN are false. The span
        // may be at most one day, so start 1000 with end 87401 fails (86401 s).
        require(
            abs(start) <= Double.MAX_VALUE && abs(end) <= Double.MAX_VALUE &&
                start >= 0 && end > start && end - start <= 86400.0 &&
                end <= 4_133_980_800.0,
        )

        synchronized(lock) {
            // Throws IllegalStateException if the client is closed or another history call is
            // running.
            check(!closed && !reading)
            reading = true
        }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(25)
        var finder: String? = null
        var failure: Throwable? = null

        return try {
            val ntp = config("NTP")
            val locales = config("Locales")
            // The UTC year of start selects which year's daylight rules the device config is
            // resolved for.
            val utcYearMillis = (start * 1000.0).toLong()
            val utcYear = Calendar.getInstance(SimpleTimeZone(0, "UTC")).also {
                it.timeInMillis = utcYearMillis
            }[Calendar.YEAR]
            val zone = overrideZone ?: dahuaTimeZone(ntp, locales, dstSavingsMinutes, utcYear)
            // Without a usable zone the device cannot be queried, so an empty page flagged as
            // truncated is returned.
            if (zone == null) {
                synchronized(lock) { reading = false }
                return ProviderHistoryPage(emptyList(), emptyList(), true)
            }
            // Without an override, date-based (Week 0) daylight rules are only used within the year
            // they were resolved for.
            if (overrideZone == null && locales["table.Locales.DSTEnable"]?.trim() == "true" &&
                listOf("DSTStart", "DSTEnd").any { locales["table.Locales.$it.Week"]?.trim() == "0" } &&
                listOf(start, end).any {
                    // Each bound is converted to a year in the resolved zone and compared with the
                    // UTC year of start.
                    Calendar.getInstance(zone).apply { timeInMillis = (it * 1000.0).toLong() }[Calendar.YEAR] != utcYear
                }
            ) {
                synchronized(lock) { reading = false }
                return ProviderHistoryPage(emptyList(), emptyList(), true)
            }
            check(!closed)
            finder = dahuaFields(
                session.text(
                    FINDER,
                    mapOf("action" to "factory.create"),
                ),
            )["result"]?.trim() ?: throw IOException("Invalid Dahua finder")
            // The finder id must be 1 to 20 digits before it is placed in later requests.
            require(Regex("[0-9]{1,20}").matches(finder))
            // Start is floored and end ceiled to whole seconds, so 10.4 to 20.2 is sent as 10 to
            // 21 in the zone's local time.
            checkOk(
                session.text(
                    FINDER,
                    linkedMapOf(
                        "action" to "findFile",
                        "object" to finder,
                        "condition.Channel" to (channel.channel + 1).toString(),
                        "condition.StartTime" to
                            dahuaDateFormat(
                                zone,
                            ).format(Date(kotlin.math.floor(start).toLong() * 1000L)),
                        "condition.EndTime" to
                            dahuaDateFormat(zone).format(Date(kotlin.math.ceil(end).toLong() * 1000L)),
                        "condition.Types[0]" to "dav",
                        "condition.Types[1]" to "mp4",
                    ),
                ),
            )
            val recordings = LinkedHashMap<String, ProviderHistoryItem>()
            val fingerprints = HashSet<String>()
            // Starts true so that using up all MAX_PAGES without an empty page still reports
            // truncation.
            var truncated = true
            var page = 0
            while (page < MAX_PAGES) {
                // Cancellation through close or interrupt becomes an IOException, so the finally
                // block still cleans up the finder.
                if (closed || Thread.currentThread().isInterrupted) throw IOException("Cancelled")
                if (System.nanoTime() >= deadline) {
                    truncated = true
                    break
                }
                val body = session.text(
                    FINDER,
                    mapOf("action" to "findNextFile", "object" to finder, "count" to PAGE_SIZE.toString()),
                )
                val fields = dahuaFields(body)
                val found = fields["found"]?.trim()?.toIntOrNull()
                // found must be between 0 and PAGE_SIZE.
                require(found != null && found in 0..PAGE_SIZE)
                val rows = LinkedHashMap<Int, MutableMap<String, String>>()
                for ((key, value) in fields) {
                    if (key == "found") continue
                    // Every key other than found must have the form items[n].Field; any other key
                    // fails the whole page.
                    val match = ROW.matchEntire(key) ?: throw IOException("Invalid Dahua history response")
                    val index = match.groupValues[1].toInt()
                    require(index in 0 until found)
                    rows.getOrPut(index) { LinkedHashMap() }[match.groupValues[2]] = value
                }
                // Indexes are range-checked above, so a row count equal to found means every index
                // from 0 to found minus 1 appeared.
                require(rows.size == found)
                if (found == 0) {
                    truncated = false
                    break
                }
                val fingerprint =
                    MessageDigest.getInstance("SHA-256").digest(body.toByteArray()).joinToString("") {
                        "%02x".format(it)
                    }
                // A repeated page means the device is no longer advancing.
                if (!fingerprints.add(fingerprint)) {
                    truncated = true
                    break
                }
                val beforeCount = recordings.size
                // Rows are converted in index order; null results are skipped and a repeated id
                // replaces the earlier entry.
                rows.toSortedMap().values.forEach { item -> dahuaRecording(camera, item, zone, start, end)?.let { recordings[it.id] = it } }
                // A later page that adds nothing while its rows still overlap the range is treated as truncation.
                if (page > 0 && recordings.size == beforeCount &&
                    rows.values.any {
                        // A row without EndTime or StartTime throws here.
                        dahuaTimestamp(requireNotNull(it["EndTime"]).trim(), zone) > start &&
                            dahuaTimestamp(requireNotNull(it["StartTime"]).trim(), zone) < end
                    }
                ) {
                    truncated = true
                    break
                }
                page++
            }
            ProviderHistoryPage(
                emptyList(),
                recordings.values.sortedByDescending { it.start },
                truncated = truncated,
            )
        } catch (error: Throwable) {
            failure = error
            throw error
        } finally {
            var cleanupFailure: Exception? = null
            finder?.let {
                // Clears the interrupt flag so the cleanup requests can run; it is restored at the
                // end.
                val interrupted = Thread.interrupted()
                try {
                    // A fresh session with a 2-second timeout is used, so cleanup does not depend
                    // on the main session, which close may have shut.
                    DahuaSession(camera, timeoutSeconds = 2L).use { expiring ->
                        listOf("close", "destroy").forEach { action ->
                            try {
                                checkOk(expiring.text(FINDER, mapOf("action" to action, "object" to it)))
                            } catch (error: Exception) {
                                // The first cleanup error is kept and later ones are attached to
                                // it as suppressed.
                                cleanupFailure?.addSuppressed(error) ?: run { cleanupFailure = error }
                            }
                        }
                    }
                } catch (error: Exception) {
                    cleanupFailure?.addSuppressed(error) ?: run { cleanupFailure = error }
                } finally {
                    if (interrupted) Thread.currentThread().interrupt()
                }
            }
            synchronized(lock) { reading = false }
            // If history already failed, the cleanup error becomes suppressed on that failure;
            // otherwise it is thrown in place of the result.
            cleanupFailure?.also { cleanup -> failure?.addSuppressed(cleanup) ?: throw cleanup }
        }
    }

    private fun config(name: String) =
        dahuaFields(
            session.text(
                "/cgi-bin/configManager.cgi",
                mapOf("action" to "getConfig", "name" to name),
            ),
        )

    override fun close() {
        // A running history call notices the flag at its next page check.
        synchronized(lock) { closed = true }
        session.close()
    }

    /**
     * Keeps camera details out of logs and messages.
     */
    override fun toString() = "DahuaHistoryClient([redacted])"

    companion object {
        private const val FINDER = "/cgi-bin/mediaFileFind.cgi"
        /**
         * With MAX_PAGES this allows at most 9900 rows per history call.
         */
        private const val PAGE_SIZE = 99
        private const val MAX_PAGES = 100
        private val ROW = Regex("""items\[([0-9]{1,3})]\.([A-Za-z][A-Za-z0-9.\[\]]*)""")

        private fun checkOk(value: String) {
            // Trimming accepts a reply of OK followed by whitespace or a line break.
            if (value.trim() != "OK") throw IOException("Dahua finder request refused")
        }
    }
}
