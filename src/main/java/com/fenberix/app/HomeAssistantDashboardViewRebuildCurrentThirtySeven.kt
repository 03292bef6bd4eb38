/*
 * Packages the five inputs of the view's rebuildCurrent into a Function0 that can be held and
 * invoked whenever a Boolean answer is needed.
 */
package com.fenberix.app

private class HomeAssistantDashboardViewRebuildCurrentThirtySeven(
    private val rendered: Long,
    private val view: HomeAssistantDashboardView,
    private val tile: HomeAssistantDashboardViewRebuildTile,
    private val module: HaDashboardModule,
    private val entity: HaDashboardEntity,
) : Function0<Boolean> {
    /**
     * Since the class is private, only this file can create it, and the result is passed through
     * unchanged.
     */
    override fun invoke(): Boolean = view.rebuildCurrent(
        rendered = rendered,
        tile = tile,
        module = module,
        entity = entity,
    )
}
