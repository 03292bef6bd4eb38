/*
 * Holds a render value, a view, a rebuild tile, a module and an entity, then forwards them to
 * rebuildCurrent when called.
 */
package com.fenberix.app

private class HomeAssistantDashboardViewRebuildCurrentTwentyTwo(
    private val rendered: Long,
    private val view: HomeAssistantDashboardView,
    private val tile: HomeAssistantDashboardViewRebuildTile,
    private val module: HaDashboardModule,
    private val entity: HaDashboardEntity,
) : Function0<Boolean> {
    /**
     * No state changes here, so repeated calls differ only if rebuildCurrent itself reads changing
     * view state.
     */
    override fun invoke(): Boolean = view.rebuildCurrent(
        rendered = rendered,
        tile = tile,
        module = module,
        entity = entity,
    )
}
