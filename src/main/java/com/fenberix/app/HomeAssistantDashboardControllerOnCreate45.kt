/*
 * Adapts the controller's saveDuplicates method into a bound Function3 taking two
 * MaisonDuplicateState values and a Boolean callback; invoke casts the stored receiver back to the
 * controller and forwards the three arguments unchanged.
 */
package com.fenberix.app

import kotlin.Unit
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

private class HomeAssistantDashboardControllerOnCreate45(controller: HomeAssistantDashboardController) : FunctionReferenceImpl(
    3,
    controller,
    HomeAssistantDashboardController::class.java,
    "saveDuplicates",
    "saveDuplicates(Lcom/fenberix/app/MaisonDuplicateState;Lcom/fenberix/app/MaisonDuplicateState;Lkotlin/jvm/functions/Function1;)V",
    0,
),
    Function3<MaisonDuplicateState, MaisonDuplicateState, (Boolean) -> Unit, Any?> {

    override fun invoke(p1: MaisonDuplicateState, p2: MaisonDuplicateState, p3: (Boolean) -> Unit) =
        (receiver as HomeAssistantDashboardController).saveDuplicates(p1, p2, p3)
}
