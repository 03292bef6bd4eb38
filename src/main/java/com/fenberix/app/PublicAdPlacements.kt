package com.fenberix.app

/** Ad unit per placement, or null when the placement shows no ad. */
object PublicAdPlacements {
    /**
     * Unknown placements get null, which means no ad. Some placements share one unit.
     */
    fun unitId(placement: String): String? = when (placement) {
        "maison", "home" -> "YOUR_HOME_AD_UNIT_ID"
        "mosaic" -> "YOUR_MOSAIC_AD_UNIT_ID"
        "gallery", "notifications", "camera-events" ->
            "YOUR_CONTENT_AD_UNIT_ID"
        else -> null
    }
}
