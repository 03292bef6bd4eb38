/*
 * Internal Function0 that stores a render value, view, rebuild tile and module so that
 * rebuildDetailScope can run later.
 */
package com.fenberix.app

internal class RebuildDetailScopeCheck(
    private val rendered: Long,
    private val view: HomeAssistantDashboardView,
    private val tile: HomeAssistantDashboardViewRebuildTile,
    private val module: HaDashboardModule,
) : Function0<Boolean> {
    /**
     * Each call forwards the stored arguments by name and returns the view's Boolean directly.
     */
    override fun invoke(): Boolean = view.rebuildDetailScope(
        rendered = rendered,
        tile = tile,
        module = module,
    )
}
