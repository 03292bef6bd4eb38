/*
 * Roles a discovered device can have; DiscoveryInventory keeps Bridge apart from the rest.
 */
package com.fenberix.app

enum class DiscoveredRole { Unknown, Camera, Recorder, Bridge }
