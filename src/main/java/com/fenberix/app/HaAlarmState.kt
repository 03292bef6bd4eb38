/*
 * Decides which alarm panel actions and codes are allowed. Disarm needs only a valid state, other
 * actions need their feature bit, and codes must match the code format.
 */
package com.fenberix.app

data class HaAlarmState(
    val features: Int,
    val codeFormat: String?,
    val codeArmRequired: Boolean,
    val valid: Boolean,
){
    fun supports(action: HaAlarmAction)=valid&&(action==HaAlarmAction.Disarm||(action.flag and features)!=0)
    fun needsCode(action: HaAlarmAction)=codeFormat!=null&&(action==HaAlarmAction.Disarm||codeArmRequired)
    /**
     * If no code is needed, a supplied code is rejected; otherwise it must be 1 to 128 non-control
     * characters, and only digits for the number format.
     */
    fun acceptsCode(action: HaAlarmAction,code: String?)=if(!supports(action)) false
        else if(!needsCode(action)) code==null
        else code!=null&&code.length in 1..128&&code.none(Char::isISOControl)&&
            (codeFormat!="number"||code.all{ it in '0'..'9' })
}
