/*
 * Wraps a pending addLocalTileCurrent call on a view, keeping its render value, module and tile
 * for a later no-argument invocation.
 */
package com.fenberix.app

import android.widget.FrameLayout

private class AddLocalTileCurrent4(
    private val view: HomeAssistantDashboardView,
    private val rendered: Long,
    private val module: HaDashboardModule,
    private val tile: FrameLayout,
) : Function0<Boolean> {
    /**
     * The Boolean comes straight from the view, and the fields keep their construction-time values
     * between calls.
     */
    override fun invoke(): Boolean = view.addLocalTileCurrent(
        rendered = rendered,
        module = module,
        tile = tile,
    )
}
