/*
 * Describes one demo event: its camera, kind and age in hours.
 */
package com.fenberix.app

data class DemoEvent(val id: Int, val cameraId: Int, val kind: DemoKind, val ageHours: Int)
