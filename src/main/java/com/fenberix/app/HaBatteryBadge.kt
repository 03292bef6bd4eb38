/*
 * Builds a vertical, end-aligned badge: a row with the drawn battery and the percentage text, plus
 * a low label under haBatteryLowPercent. Every part uses the single color from haBatteryColor.
 * Only the outer view takes part in accessibility, with one combined description, so the children
 * are marked not important. Each tag carries the id.
 */
package com.fenberix.app

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/** Battery badge with a drawn battery icon, the percentage and an optional low label. */
internal class HaBatteryBadge(context: Context,id: String,percent: Int?):
    LinearLayout(context){
    init {
        val ui=ConnectionFormUi(context,compact=true)
        val color=haBatteryColor(percent)
        orientation=VERTICAL
        gravity=Gravity.END or Gravity.CENTER_VERTICAL
        tag="ha-counter-battery:$id"
        // A null percent shows a dash.
        val value=percent?.let{context.getString(R.string.ha_battery_percent,it)}?:"—"
        // For 19 this is true and the low label is added; 20 is not low.
        val low=percent!=null&&percent<haBatteryLowPercent
        contentDescription=percent?.let{
            context.getString(R.string.ha_battery_accessible,it)+
                if(low) " · ${context.getString(R.string.ha_battery_low)}" else ""
        }?:context.getString(R.string.ha_battery_unknown)
        importantForAccessibility=IMPORTANT_FOR_ACCESSIBILITY_YES
        addView(LinearLayout(context).apply{
            gravity=Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply{
                setImageDrawable(HaBatteryDrawable(percent,color))
                importantForAccessibility=IMPORTANT_FOR_ACCESSIBILITY_NO
            },LayoutParams(ui.dp(26),ui.dp(16)))
            addView(ui.text(value,13,color).apply{
                // Reserve width scaled by both the app text scale and the system font scale.
                minWidth=ui.dp((36f*ui.textScale*resources.configuration.fontScale).toInt())
                gravity=Gravity.END
                tag="ha-counter-battery-value:$id"
                importantForAccessibility=IMPORTANT_FOR_ACCESSIBILITY_NO
            },LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT).apply{
                marginStart=ui.dp(6)
            })
        })
        if(low) addView(ui.text(context.getString(R.string.ha_battery_low),11,color).apply{
            tag="ha-counter-battery-low:$id"
            importantForAccessibility=IMPORTANT_FOR_ACCESSIBILITY_NO
        })
    }
}
