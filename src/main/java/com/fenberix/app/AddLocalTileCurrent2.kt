/*
 * Captures a view, render value, module and frame tile so that addLocalTileCurrent can run later
 * as a plain Boolean callback.
 */
package com.fenberix.app

import android.widget.FrameLayout

private class AddLocalTileCurrent2(
    private val view: HomeAssistantDashboardView,
    private val rendered: Long,
    private val module: HaDashboardModule,
    private val tile: FrameLayout,
) : Function0<Boolean> {
    /**
     * As a private class, only code in this same file can construct it, and each call returns
     * addLocalTileCurrent's result directly.
     */
    override fun invoke(): Boolean = view.addLocalTileCurrent(
        rendered = rendered,
        module = module,
        tile = tile,
    )
}
