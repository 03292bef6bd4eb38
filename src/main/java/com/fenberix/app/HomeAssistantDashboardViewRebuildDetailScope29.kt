/*
 * Defers a rebuildDetailScope call on a view, keeping its render value, tile and module for a
 * later no-argument invocation.
 */
package com.fenberix.app

private class HomeAssistantDashboardViewRebuildDetailScope29(
    private val rendered: Long,
    private val view: HomeAssistantDashboardView,
    private val tile: HomeAssistantDashboardViewRebuildTile,
    private val module: HaDashboardModule,
) : Function0<Boolean> {
    /**
     * The Boolean is computed fresh by the view on every call, and nothing is cached here.
     */
    override fun invoke(): Boolean = view.rebuildDetailScope(
        rendered = rendered,
        tile = tile,
        module = module,
    )
}
