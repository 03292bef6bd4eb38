/*
 * Defers a rebuildCurrent call by storing the render value, view, tile, module and entity it needs
 * and exposing a no-argument Boolean function.
 */
package com.fenberix.app

private class HomeAssistantDashboardViewRebuildCurrentSix(
    private val rendered: Long,
    private val view: HomeAssistantDashboardView,
    private val tile: HomeAssistantDashboardViewRebuildTile,
    private val module: HaDashboardModule,
    private val entity: HaDashboardEntity,
) : Function0<Boolean> {
    /**
     * Each invocation repeats the call with the same stored values and hands back whatever Boolean
     * the view returns.
     */
    override fun invoke(): Boolean = view.rebuildCurrent(
        rendered = rendered,
        tile = tile,
        module = module,
        entity = entity,
    )
}
