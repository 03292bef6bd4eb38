/*
 * Holds a view together with the render value, tile, module and entity that rebuildCurrent needs,
 * so the call can be made later.
 */
package com.fenberix.app

private class HomeAssistantDashboardViewRebuildIconCurrent2(
    private val rendered: Long,
    private val view: HomeAssistantDashboardView,
    private val tile: HomeAssistantDashboardViewRebuildTile,
    private val module: HaDashboardModule,
    private val entity: HaDashboardEntity,
) : Function0<Boolean> {
    /**
     * Every call re-asks the view and returns its Boolean directly, and the stored fields never
     * change after construction.
     */
    override fun invoke(): Boolean = view.rebuildCurrent(
        rendered = rendered,
        tile = tile,
        module = module,
        entity = entity,
    )
}
