package com.fenberix.app

import android.view.View
import android.widget.ImageView

/*
 * The Events tab's members of MainActivity that its callers reach (the gallery's function objects,
 * the chat and TV previews): each hands over to the activity's EventsTab.
 */

/** The Events tab's page, drawn by the launcher for Tab.Events. */
internal fun MainActivity.eventsPage(): View = eventsTab.page()

/** Shows an event's preview (thumbnail, then its animated preview or snapshot) in image. */
internal fun MainActivity.loadEventPreview(event: NativeEvent, image: ImageView) = eventsTab.loadPreview(event, image)

/** An event's title: the recognised name, else what was detected. */
internal fun MainActivity.eventDisplayText(event: NativeEvent): String = eventsTab.displayText(event)

/** One sentence telling what was detected on which camera and when. */
internal fun MainActivity.eventSentence(event: NativeEvent): String = eventsTab.sentence(event)

/** Opens the review sheet of an event (mark, note, save or share its video). */
internal fun MainActivity.showEventReview(event: NativeEvent) = eventsTab.showReview(event)

internal fun MainActivity.toggleGallerySelection(event: NativeEvent) = eventsTab.toggleSelection(event)

internal fun MainActivity.selectAllGalleryEvents() = eventsTab.selectAll()

internal fun MainActivity.startGallerySelection() = eventsTab.startSelection()

internal fun MainActivity.exitGallerySelection() = eventsTab.exitSelection()

/** Asks before removing the review mark of the selected events. */
internal fun MainActivity.requestGalleryUnmark() = eventsTab.requestUnmark()

/**
 * The gallery's name of a camera: its snapshot's name, else the camera's own name made readable
 * (without the "@server:" qualifier of a Frigate camera).
 */
internal fun MainActivity.Companion.galleryCameraName(
    cameras: Lazy<Map<String, MainActivity.GalleryCameraSnapshot>>,
    camera: String,
): String = cameras.value[camera]?.name ?: titleFromName(if (camera.startsWith("@")) camera.substringAfter(':') else camera)

/** A camera's name as the events show it (the chat's event cards use it too). */
internal fun MainActivity.cameraLabel(camera: String): String = eventsTab.cameraName(camera)

/** The demo's periodic refresh (DemoActivity, every 35 s): the Events tab shows the demo NVR's newest events. */
internal fun MainActivity.refreshDemoNvrEvents() = eventsTab.refresh()
