/*
 * Subclasses CollectionWidgetProvider without adding or overriding anything.
 */
package com.fenberix.app

class CameraMosaicWidgetProvider : CollectionWidgetProvider()
