package com.fenberix.app

/**
 * Adds nothing to CameraWidgetProvider; its companion picks the compact layout for this provider's
 * ids.
 */
class CameraCompactWidgetProvider : CameraWidgetProvider()
