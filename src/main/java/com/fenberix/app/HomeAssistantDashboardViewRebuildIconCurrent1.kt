/*
 * Captures a render value, view, rebuild tile, module and entity, then calls the view's
 * rebuildCurrent when it is invoked as a Boolean callback.
 */
package com.fenberix.app

private class HomeAssistantDashboardViewRebuildIconCurrent1(
    private val rendered: Long,
    private val view: HomeAssistantDashboardView,
    private val tile: HomeAssistantDashboardViewRebuildTile,
    private val module: HaDashboardModule,
    private val entity: HaDashboardEntity,
) : Function0<Boolean> {
    /**
     * Each call uses the same arguments as any other rebuildCurrent wrapper, passed by name so
     * that field order does not matter.
     */
    override fun invoke(): Boolean = view.rebuildCurrent(
        rendered = rendered,
        tile = tile,
        module = module,
        entity = entity,
    )
}
