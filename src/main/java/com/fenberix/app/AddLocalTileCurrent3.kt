/*
 * Holds a view, a render value, a module and a tile until invoked, then asks the view for
 * addLocalTileCurrent.
 */
package com.fenberix.app

import android.widget.FrameLayout

private class AddLocalTileCurrent3(
    private val view: HomeAssistantDashboardView,
    private val rendered: Long,
    private val module: HaDashboardModule,
    private val tile: FrameLayout,
) : Function0<Boolean> {
    /**
     * Nothing is cached, so every invocation repeats the call and can give a different Boolean if
     * the view changes.
     */
    override fun invoke(): Boolean = view.addLocalTileCurrent(
        rendered = rendered,
        module = module,
        tile = tile,
    )
}
