/*
 * Bundles a dashboard view, a render value, a module and a frame tile into a stored no-argument
 * callback that can run later.
 */
package com.fenberix.app

import android.widget.FrameLayout

internal class AddLocalTileCurrent1(
    private val view: HomeAssistantDashboardView,
    private val rendered: Long,
    private val module: HaDashboardModule,
    private val tile: FrameLayout,
) : Function0<Boolean> {
    /**
     * Each call passes the values fixed at construction to addLocalTileCurrent and returns its
     * Boolean unchanged.
     */
    override fun invoke(): Boolean = view.addLocalTileCurrent(
        rendered = rendered,
        module = module,
        tile = tile,
    )
}
