/*
 * Internal Boolean callback that keeps the render value, view, rebuild tile, module and entity and
 * runs rebuildCurrent on demand.
 */
package com.fenberix.app

internal class RebuildCurrentCheck(
    private val rendered: Long,
    private val view: HomeAssistantDashboardView,
    private val tile: HomeAssistantDashboardViewRebuildTile,
    private val module: HaDashboardModule,
    private val entity: HaDashboardEntity,
) : Function0<Boolean> {
    /**
     * Unlike the private wrappers, any code in the same module can construct it, and it returns
     * rebuildCurrent's result unchanged.
     */
    override fun invoke(): Boolean = view.rebuildCurrent(
        rendered = rendered,
        tile = tile,
        module = module,
        entity = entity,
    )
}
