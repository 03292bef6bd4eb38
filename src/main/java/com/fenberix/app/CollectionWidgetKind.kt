/*
 * Two collection widget layouts: a mosaic of sources or an event list.
 */
package com.fenberix.app

internal enum class CollectionWidgetKind { MOSAIC, EVENTS }
