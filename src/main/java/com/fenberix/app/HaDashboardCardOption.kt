package com.fenberix.app

import kotlin.jvm.internal.Ref

/**
 * ref is a shared mutable box, so writes to its element after construction still reach runCardOption.
 */
internal class HaDashboardCardOption(
    private val view: HomeAssistantDashboardView,
    private val module: HaDashboardModule,
    private val name: String,
    private val ref: Ref.ObjectRef<*>,
    private val block: Function0<*>,
) : Function0<Any?> {
    override fun invoke(): Any? = HomeAssistantDashboardView.runCardOption(
        view = view,
        module = module,
        name = name,
        ref = ref,
        block = block,
    )
}
