/*
 * Wraps the three inputs of rebuildDetailScope in a Function0 that a caller can store and invoke
 * to get a Boolean.
 */
package com.fenberix.app

private class HomeAssistantDashboardViewRebuildDetailScope33(
    private val rendered: Long,
    private val view: HomeAssistantDashboardView,
    private val tile: HomeAssistantDashboardViewRebuildTile,
    private val module: HaDashboardModule,
) : Function0<Boolean> {
    /**
     * Being private, it can only be built from this file, and it returns the view's result
     * unchanged.
     */
    override fun invoke(): Boolean = view.rebuildDetailScope(
        rendered = rendered,
        tile = tile,
        module = module,
    )
}
