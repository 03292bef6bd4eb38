/*
 * Resolves a camera id to a display name through MainActivity.galleryCameraName, passing the Lazy
 * map itself so it is not forced here.
 */
package com.fenberix.app

internal class GalleryCameraNameLookup(
    private val cameraNames: Lazy<Map<String, MainActivity.GalleryCameraSnapshot>>,
) : (String) -> String {
    override fun invoke(cameraId: String): String =
        MainActivity.galleryCameraName(cameraNames, cameraId)
}
