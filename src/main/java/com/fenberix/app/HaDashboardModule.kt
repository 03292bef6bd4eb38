/*
 * Holds one dashboard tile's grid position, size and display options; a tile is local whenever its
 * kind is not "entity".
 */
package com.fenberix.app

data class HaDashboardModule(
    val id: String,
    val entityId: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val icon: String = "auto",
    val title: String = "",
    val kind: String = "entity",
    val body: String = "",
    val airType: String = "",
) {
    val local: Boolean get() = kind != "entity"
}
