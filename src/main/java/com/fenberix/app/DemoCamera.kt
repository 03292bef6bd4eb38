/*
 * Pairs a demo camera's integer id with the zone it belongs to.
 */
package com.fenberix.app

data class DemoCamera(val id: Int, val zone: DemoZone)
