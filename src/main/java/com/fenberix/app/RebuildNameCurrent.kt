/*
 * A function object that captures a Long named rendered along with the view, tile, module and
 * entity, and passes them to HomeAssistantDashboardView.rebuildCurrent on each call.
 */
package com.fenberix.app

internal class RebuildNameCurrent(private val rendered: Long, private val view: HomeAssistantDashboardView, private val tile: RebuildTileView, private val module: HaDashboardModule, private val entity: HaDashboardEntity) : () -> Boolean { 
    override fun invoke(): Boolean {
        return HomeAssistantDashboardView.rebuildCurrent(rendered, view, tile, module, entity)
    }
}
