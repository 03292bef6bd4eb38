/*
 * Turns alarm panel attributes into an HaAlarmState, checks whether an entity may run an action,
 * maps states to labels and builds the service payload. allowsAlarm returns false while the entity
 * has no alarm state. haAlarmPayload repeats the allowsAlarm and acceptsCode checks with require,
 * so callers should check first.
 */
package com.fenberix.app

import org.json.JSONObject

internal fun parseHaAlarm(attrs: JSONObject): HaAlarmState{
    // Only whole, non-negative numbers in Int range are kept: 3.0 becomes 3, while 3.5 or -1 leave
    // features null.
    val rawFeatures=attrs.opt("supported_features");val features=(rawFeatures as? Number)?.toDouble()
        ?.takeIf{it.isFinite()&&it>=0&&it<=Int.MAX_VALUE&&it%1.0==0.0}
        ?.toInt()
    // An absent or JSON null format means no code is used; a non-string value becomes "invalid",
    // which fails the check below.
    val codeFormat=if(attrs.isNull("code_format")||!attrs.has("code_format")) null
        else attrs.opt("code_format") as? String ?: "invalid"
    // A missing or malformed value defaults to true, so arming then also needs a code.
    val rawCodeArmRequired=attrs.opt("code_arm_required");val codeArmRequired=rawCodeArmRequired as? Boolean ?: true
    // Missing or null supported_features is accepted. A present malformed value,
    // an unknown code format or a non-boolean code_arm_required marks the state invalid.
    val valid=(rawFeatures==null||rawFeatures==JSONObject.NULL||features!=null)&&
        codeFormat in setOf(null,"number","text")&&
        (rawCodeArmRequired==null||rawCodeArmRequired==JSONObject.NULL||rawCodeArmRequired is Boolean)
    // Null features count as zero, which leaves only disarm supported.
    return HaAlarmState(features ?: 0,codeFormat,codeArmRequired,valid)
}

internal fun HaDashboardEntity.allowsAlarm(action: HaAlarmAction): Boolean{
    if(domain!="alarm_control_panel"||readOnly||!available||
        state !in setOf("disarmed","armed_home","armed_away","armed_night","armed_vacation","armed_custom_bypass","pending","triggered","arming","disarming")) return false
    val alarm=alarm?:return false
    // An action whose expected state is already current is refused, and while the panel is arming,
    // disarming, pending or triggered only disarm is allowed.
    return alarm.supports(action)&&state!=action.expected&&
        (action==HaAlarmAction.Disarm||state !in setOf("arming","disarming","pending","triggered"))
}

internal fun haAlarmStateLabel(state: String): Int?=when(state){
    "disarmed" -> R.string.ha_alarm_disarmed
    "armed_home" -> R.string.ha_alarm_armed_home
    "armed_away" -> R.string.ha_alarm_armed_away
    "armed_night" -> R.string.ha_alarm_armed_night
    "armed_vacation" -> R.string.ha_alarm_armed_vacation
    "armed_custom_bypass" -> R.string.ha_alarm_armed_custom
    "pending" -> R.string.ha_alarm_pending
    "arming" -> R.string.ha_alarm_arming
    "disarming" -> R.string.ha_alarm_disarming
    "triggered" -> R.string.ha_alarm_triggered
    else -> null
}

internal fun haAlarmPayload(entity: HaDashboardEntity,action: HaAlarmAction,code: String?): JSONObject{
    require(validHaDashboardEntity(entity.entityId)&&entity.allowsAlarm(action))
    require(entity.alarm?.acceptsCode(action,code)==true)
    return JSONObject().apply{
        put("entity_id",entity.entityId)
        // The code key is left out when no code is given.
        code?.let{put("code",it)}
    }
}
