/*
 * Declares a widget provider that adds nothing to the behavior of CollectionWidgetProvider.
 */
package com.fenberix.app

class CameraEventsWidgetProvider : CollectionWidgetProvider()
