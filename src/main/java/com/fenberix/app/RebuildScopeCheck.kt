/*
 * Internal callback holding a render value, view, rebuild tile and module, which calls the view's
 * rebuildScope when invoked.
 */
package com.fenberix.app

internal class RebuildScopeCheck(
    private val rendered: Long,
    private val view: HomeAssistantDashboardView,
    private val tile: HomeAssistantDashboardViewRebuildTile,
    private val module: HaDashboardModule,
) : Function0<Boolean> {
    /**
     * No result is kept, so each invocation asks the view again and returns its Boolean unchanged.
     */
    override fun invoke(): Boolean = view.rebuildScope(
        rendered = rendered,
        tile = tile,
        module = module,
    )
}
