/*
 * Builds a bottom-sheet dialog that shows one notice text with a header, an optional source-export
 * button and a close button. The notice text view is built when the dialog is constructed, and the
 * rest of the view tree is built in onCreate. That tree is a drag layout holding a handle row and
 * a height-capped scroll view around the body. onCreate also sets up the window: a transparent
 * background, bottom gravity, dimming, FLAG_SECURE copied from the owner, and an enter animation
 * unless reduced motion is on. onStart then caps the width and asks for insets again.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

internal class LicenseNoticeSheet(
    private val owner: Activity,
    private val title: String,
    notice: String,
    private val onExportSource: (() -> Unit)? = null ) : ComponentDialog(owner) {
    /**
     * Declared before content because the content initializer calls dp, which delegates to ui; if
     * the order were swapped, ui would still be null there.
     */
    private val ui = ConnectionFormUi(owner)
    /**
     * Selectable so the notice can be copied; dp(3) is added as extra line spacing on top of the
     * normal line height.
     */
    private val content = TextView(owner).apply {
        tag="license-notice-text";text=notice;textSize=14f;setTextColor(Palette.text)
        setTextIsSelectable(true);setLineSpacing(dp(3).toFloat(),1f);setPadding(dp(14),dp(14),dp(14),dp(14))
        background=GradientDrawable().apply{setColor(Palette.surface);cornerRadius=dp(14).toFloat()}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature is dropped before setContentView runs at the end of onCreate, because
        // window features must be requested before any content is set.
        super.onCreate(savedInstanceState); requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The drag layout receives dismiss as its callback and is later given both the handle row
        // and the scroll view.
        val sheet=SheetDragLayout(owner){dismiss()}.apply{
            tag="license-notice-sheet";orientation=LinearLayout.VERTICAL
            // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left,
            // so only the two top corners get the 30dp radius.
            background=GradientDrawable().apply{setColor(Palette.card);setStroke(dp(1),Palette.border);val radius=dp(30).toFloat();cornerRadii=floatArrayOf(radius,radius,radius,radius,0f,0f,0f,0f)}
            // Clips the children to the rounded outline so they cannot paint over the curved top
            // corners.
            clipToOutline=true
        }
        // The handle row is 24dp tall and dismisses on click, which gives keyboard and
        // accessibility users a close target; the 36×4dp pill inside it is purely visual.
        FrameLayout(owner).apply{
            contentDescription=owner.getString(R.string.ha_improve_close);isFocusable=true;setOnClickListener{dismiss()}
            addView(View(owner).apply{background=GradientDrawable().apply{setColor(Palette.muted);cornerRadius=dp(3).toFloat()}},FrameLayout.LayoutParams(dp(36),dp(4),Gravity.CENTER))
        }.also{sheet.dragHandle=it;sheet.addView(it,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(24)))}
        val body=LinearLayout(owner).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(20),0,dp(20),dp(20))}
        // The header row has a fixed 48dp icon, a text column with width 0 and weight 1 that takes
        // all the remaining width, and a 48dp close target.
        LinearLayout(owner).apply{
            gravity=Gravity.TOP
            addView(ImageView(owner).apply{
                setImageResource(R.drawable.ic_ha_shield)
                setColorFilter(Palette.accent)
                setPadding(dp(10),dp(10),dp(10),dp(10))
                background=GradientDrawable().apply{shape=GradientDrawable.OVAL;setColor(Palette.surface)}
                // Decorative icons are hidden from accessibility; the surrounding close
                // FrameLayout carries the spoken label instead.
                importantForAccessibility=View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },LinearLayout.LayoutParams(dp(48),dp(48)).apply{marginEnd=dp(12);topMargin=dp(4)})
            addView(LinearLayout(owner).apply{
                orientation=LinearLayout.VERTICAL
                addView(ui.text(title,23,Palette.text).apply{
                    tag="license-notice-title";setTypeface(typeface,Typeface.BOLD)
                    ViewCompat.setAccessibilityHeading(this,true)
                })
                addView(ui.text(owner.getString(R.string.settings_licenses_detail),13,Palette.muted).apply{
                    setPadding(0,dp(6),0,0)
                })
            },LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f))
            addView(FrameLayout(owner).apply{
                tag="license-notice-close";isClickable=true;isFocusable=true
                contentDescription=owner.getString(R.string.ha_improve_close)
                foreground=ui.pressFeedback(12);setOnClickListener{dismiss()}
                addView(ImageView(owner).apply{
                    setImageResource(R.drawable.ic_pro_sheet_close);setColorFilter(Palette.text)
                    importantForAccessibility=View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },FrameLayout.LayoutParams(dp(22),dp(22),Gravity.CENTER))
            },LinearLayout.LayoutParams(dp(48),dp(48)))
        }.also{body.addView(it,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT).apply{bottomMargin=dp(20)})}
        body.addView(content,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT))
        // The export button is added only when a callback was supplied, so ordinary notices show
        // just the close button.
        onExportSource?.let{export->
            body.addView(ui.action(owner.getString(R.string.license_source_export),false,export).apply{
                tag="license-notice-source";minimumHeight=dp(52);setCompoundDrawablesRelative(null,null,null,null)
            },LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(16)})
        }
        // The compound drawables are cleared and the accent background replaces the default one,
        // so this button is the sheet's primary action.
        body.addView(ui.action(owner.getString(R.string.ha_improve_close),true){dismiss()}.apply{
            tag="license-notice-done";minimumHeight=dp(52);setCompoundDrawablesRelative(null,null,null,null)
            background=GradientDrawable().apply{setColor(Palette.accent);cornerRadius=dp(14).toFloat()}
        },LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(16)})
        // Caps the height at 96% of the available height, minus the 24dp handle row and the
        // sheet's bottom padding, with a floor of 48dp; AT_MOST lets short content stay shorter.
        // For example, with 2000px available, dp(24)=48px and 60px of padding, the cap is
        // 1920−48−60=1812px.
        val scroll=object:ScrollView(owner){
            override fun onMeasure(widthMeasureSpec:Int,heightMeasureSpec:Int){
                super.onMeasure(widthMeasureSpec,View.MeasureSpec.makeMeasureSpec(
                    ((owner.sheetAvailableHeight()*.96f).toInt()-dp(24)-sheet.paddingBottom)
                        .coerceAtLeast(dp(48)),View.MeasureSpec.AT_MOST
                ))
            }
        }.apply{tag="license-notice-scroll";isVerticalScrollBarEnabled=false;addView(body)}
        // The drag layout is given the scroll view, and the scroll view is added with WRAP_CONTENT
        // so its own onMeasure cap decides its height.
        sheet.scrollView=scroll;sheet.addView(scroll,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(sheet)
        // Pads the sheet by the bottom system-bar inset; onMeasure then subtracts this same
        // padding. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(sheet){view,insets->
            val bars=insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(0,0,0,bars.bottom);insets
        }
        setCanceledOnTouchOutside(true)
        window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));setGravity(Gravity.BOTTOM)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);setDimAmount(.55f)
            // Blocks screenshots of the sheet whenever the owner's window already has FLAG_SECURE.
            if(owner.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE!=0)
                addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // The preference defaults to false, so the sheet animation is applied unless
            // reducedMotion was stored as true.
            if(!owner.getSharedPreferences("fenberix-settings",Context.MODE_PRIVATE).getBoolean("reducedMotion",false))
                attributes=attributes.apply{windowAnimations=R.style.AppearanceSheetAnimation}
        }
    }
    override fun onStart() {
        super.onStart()
        // The width is the smaller of the screen width and 640dp; for example, on a 1080px screen
        // at 3× density, 640dp is 1920px, so the width is 1080px.
        window?.setLayout(minOf(owner.resources.displayMetrics.widthPixels,dp(640)),android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        // Asks for insets again after the resize so the bottom-padding listener runs against the
        // final window.
        window?.decorView?.let(ViewCompat::requestApplyInsets)
        // requireNotNull throws if the dialog has no window at this point.
        TvRemoteSupport.install(requireNotNull(window).decorView)
    }
    private fun dp(value:Int)=ui.dp(value)
}
