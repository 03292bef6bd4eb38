/*
 * Holds the in-memory state of a demo session: six fixed cameras, a history of simulated detection
 * events, and per-camera pan, tilt and zoom poses. The history starts from 48 events derived only
 * from their index. newAlert appends more, up to 120 in all, while the history keeps at most 60
 * entries. restoreGeneratedAlerts rebuilds the same history from a count alone. Camera and event
 * lookups throw IllegalArgumentException for unknown ids, and most accessors validate ids through
 * them first.
 */
package com.fenberix.app

import kotlin.math.abs

/** État de la session de démo : caméras, événements et poses simulés. */
class DemoSession {
    companion object {
        private const val INITIAL_EVENTS = 48
        private const val MAX_EVENTS = 60
        private const val MAX_GENERATED_ALERTS = 120
        private val AGES = listOf(0, 1, 2, 6, 12, 26, 36, 47, 72, 120)
        private val MEDIA = listOf("patio-rest", "driveway", "night-passage", "patio-walk")
            .map { "asset:///demo/$it.mp4" }

        /**
         * Each event is a pure function of its index. Index 7 gives camera 7 % 6 = 1, kind
         * values()[(1 + 1) % 3] = values()[2] and age AGES[7] = 47 hours.
         */
        private fun initialEvents() = List(INITIAL_EVENTS) { index ->
            DemoEvent(
                id = index,
                cameraId = index % 6,
                kind = DemoKind.values()[(index / 6 + index % 3) % 3],
                ageHours = AGES[index % AGES.size],
            )
        }

        /**
         * Only the four camera clips and the tone file count as bundled.
         */
        fun bundledMedia(uri: String) = uri in MEDIA || uri == "asset:///demo/tone.wav"
    }

    /**
     * Cameras 0, 1, 2 and 5 are outdoor, and 3 and 4 are indoor.
     */
    val cameras = (0..5).map { DemoCamera(it, if (it in setOf(0,1,2,5)) DemoZone.Outdoor else DemoZone.Indoor) }
    var zones = emptySet<DemoZone>()
    var alertKinds = DemoKind.values().toSet()
    private val eventHistory = initialEvents().toMutableList()
    private val poses = mutableMapOf<Int, DemoPose>()
    var generatedCount = 0
        private set

    /**
     * An empty zone set means no filter, so every camera is visible.
     */
    val visibleCameras get() = cameras.filter { zones.isEmpty() || it.zone in zones }
    /**
     * Returns a copy, so callers cannot change the history through it.
     */
    val events get() = eventHistory.toList()
    val notifications get() = events.filter { it.kind in alertKinds }
    fun filteredEvents(
        cameraId: Int? = null,
        kind: DemoKind? = null,
        hours: Int? = null,
        name: String? = null,
        cameraName: (Int) -> String,
    ): List<DemoEvent> {
        // Called only for its check, so an unknown camera id throws before any filtering.
        cameraId?.let(::camera)
        require(hours == null || hours >= 0) { "Invalid demo period" }
        // A null or blank name gives an empty clue and disables the name test. Otherwise the
        // trimmed text is matched case-insensitively against the name the callback returns for
        // each event's camera.
        val clue = name?.trim().orEmpty()
        // Results run youngest first, and among equal ages the higher id comes first, so generated
        // alerts (all age 0) appear newest first.
        return events.filter { event ->
            (cameraId == null || event.cameraId == cameraId) &&
                (kind == null || event.kind == kind) &&
                (hours == null || event.ageHours <= hours) &&
                (clue.isEmpty() || cameraName(event.cameraId).contains(clue, ignoreCase = true))
        }.sortedWith(compareBy<DemoEvent> { it.ageHours }.thenByDescending { it.id })
    }
    fun timestampMillis(event: DemoEvent, origin: Long): Long {
        // The event must equal the stored one with that id. An unknown id already throws inside
        // event().
        require(event(event.id) == event) { "Not a demo event" }
        // An age of 2 hours gives origin minus 7,200,000 ms. subtractExact throws
        // ArithmeticException instead of wrapping on overflow.
        return Math.subtractExact(origin, event.ageHours.toLong() * 3_600_000L)
    }
    fun newAlert(): DemoEvent {
        // Once 120 alerts exist, no more are made and the latest history entry is returned again.
        if (generatedCount == MAX_GENERATED_ALERTS) return eventHistory.last()
        val event = DemoEvent(
            id = INITIAL_EVENTS + generatedCount,
            cameraId = generatedCount % cameras.size,
            kind = DemoKind.values()[(generatedCount / cameras.size + generatedCount % DemoKind.values().size) % DemoKind.values().size],
            ageHours = 0,
        )
        // The id and camera are computed before this increment, so the first generated alert is id
        // 48 on camera 0. The 13th alert pushes the history to 61 entries, so the oldest is
        // dropped.
        generatedCount++
        eventHistory += event
        if (eventHistory.size > MAX_EVENTS) eventHistory.removeAt(0)
        return event
    }
    fun restoreGeneratedAlerts(count: Int) {
        // Replaying count alerts from the seeded history reproduces exactly the same list. A count
        // of 120 leaves ids 108 to 167.
        require(count in 0..MAX_GENERATED_ALERTS) { "Invalid demo alert count" }
        eventHistory.clear()
        eventHistory += initialEvents()
        generatedCount = 0
        repeat(count) { newAlert() }
    }
    fun camera(id: Int) = cameras.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Not a demo camera")
    fun event(id: Int) = events.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Not a demo event")
    /**
     * Every event of one kind shares one clip, and night-passage is never used here.
     */
    fun eventMedia(eventId: Int) = when (event(eventId).kind) {
        DemoKind.Person -> "asset:///demo/patio-walk.mp4"
        DemoKind.Animal -> "asset:///demo/patio-rest.mp4"
        DemoKind.Vehicle -> "asset:///demo/driveway.mp4"
    }
    fun eventPoster(eventId: Int) = eventMedia(eventId).removePrefix("asset:///").removeSuffix(".mp4") + ".jpg"
    /**
     * Clips cycle by camera id modulo 4, so camera 5 shows driveway like camera 1.
     */
    fun media(id: Int): String { val camera = camera(id); return MEDIA[camera.id % MEDIA.size] }
    fun poster(id: Int): String = media(id).removePrefix("asset:///").removeSuffix(".mp4") + ".jpg"
    /**
     * An unset pose is returned as a fresh default and is not stored.
     */
    fun pose(id: Int) = camera(id).let { poses.getOrElse(id) { DemoPose() } }
    fun restorePose(id: Int, pose: DemoPose) {
        camera(id)
        // A NaN or non-finite value fails these checks. require then throws
        // IllegalArgumentException and the stored pose stays unchanged.
        require(
            abs(pose.pan) <= Float.MAX_VALUE &&
                pose.pan in -1f..1f &&
                abs(pose.tilt) <= Float.MAX_VALUE &&
                pose.tilt in -1f..1f &&
                abs(pose.zoom) <= Float.MAX_VALUE &&
                pose.zoom in 1f..2.5f
        )
        poses[id] = pose
    }
    fun move(id: Int, direction: String) {
        val pose = pose(id)
        // Each step moves 0.1 and clamps to the ranges restorePose accepts, so pan 0.95 moved
        // right becomes 1.0. An unknown command throws before anything is stored.
        when (direction) {
            "left" -> pose.copy(pan = (pose.pan - .1f).coerceAtLeast(-1f))
            "right" -> pose.copy(pan = (pose.pan + .1f).coerceAtMost(1f))
            "up" -> pose.copy(tilt = (pose.tilt - .1f).coerceAtLeast(-1f))
            "down" -> pose.copy(tilt = (pose.tilt + .1f).coerceAtMost(1f))
            "in" -> pose.copy(zoom = (pose.zoom + .1f).coerceAtMost(2.5f))
            "out" -> pose.copy(zoom = (pose.zoom - .1f).coerceAtLeast(1f))
            "reset" -> DemoPose()
            else -> throw IllegalArgumentException("Not a demo command")
        }.also { poses[id] = it }
    }
}
