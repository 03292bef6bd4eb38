/*
 * Stores a render value, view, rebuild tile and module so that the view's rebuildDetailScope runs
 * later through a Boolean callback.
 */
package com.fenberix.app

private class HomeAssistantDashboardViewRebuildDetailScope27(
    private val rendered: Long,
    private val view: HomeAssistantDashboardView,
    private val tile: HomeAssistantDashboardViewRebuildTile,
    private val module: HaDashboardModule,
) : Function0<Boolean> {
    /**
     * Each call forwards the three stored arguments by name and returns the view's answer as is.
     */
    override fun invoke(): Boolean = view.rebuildDetailScope(
        rendered = rendered,
        tile = tile,
        module = module,
    )
}
