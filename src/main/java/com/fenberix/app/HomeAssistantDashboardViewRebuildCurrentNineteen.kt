/*
 * Keeps a render value, view, rebuild tile, module and entity so that the view's rebuildCurrent
 * can run later as a Boolean callback.
 */
package com.fenberix.app

private class HomeAssistantDashboardViewRebuildCurrentNineteen(
    private val rendered: Long,
    private val view: HomeAssistantDashboardView,
    private val tile: HomeAssistantDashboardViewRebuildTile,
    private val module: HaDashboardModule,
    private val entity: HaDashboardEntity,
) : Function0<Boolean> {
    /**
     * Named arguments match each field to its parameter, so the constructor's field order need not
     * follow rebuildCurrent's.
     */
    override fun invoke(): Boolean = view.rebuildCurrent(
        rendered = rendered,
        tile = tile,
        module = module,
        entity = entity,
    )
}
