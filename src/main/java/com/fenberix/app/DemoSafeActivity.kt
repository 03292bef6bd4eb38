/*
 * Forms the base for real screens shown in demo mode. The base context always passes through
 * DemoMode.wrap. While DemoMode.active is set, the activity also reroutes or blocks outgoing
 * activity launches, lifts the secure-window flag after each resume and injects an exit control
 * into the content view. The other overrides check DemoMode.active first, so outside demo mode
 * they behave like plain AppCompatActivity.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.min

/**
 * Base des écrans réels en mode démo : contexte de démo, navigation limitée
 * aux écrans de démo et bouton de sortie.
 */
open class DemoSafeActivity : AppCompatActivity() {
    /**
     * Runs before onCreate, so resources and strings read by this screen come from whatever
     * context DemoMode.wrap returns.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(DemoMode.wrap(newBase))

    /**
     * Activity.startActivity routes through this overload with requestCode -1, so plain launches
     * are filtered here too.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (!DemoMode.active) {
            super.startActivityForResult(intent, requestCode, options)
            return
        }
        // Seules les cibles connues sont redirigées vers leur équivalent de démo ;
        // les intents implicites de document ou de partage passent, le reste
        // est refusé avec un avis.
        val target = intent.component?.className
        // Matching is on the fully qualified class name of an explicit component, so an intent
        // aimed at MainActivity is relaunched as DemoActivity.
        val demoTarget = when (target) {
            FrigateVideoActivity::class.java.name -> "com.fenberix.app.DemoVideoActivity"
            MainActivity::class.java.name -> "com.fenberix.app.DemoActivity"
            else -> null
        }
        if (demoTarget != null) {
            // Intent(intent) copies the original, so action, data and extras are kept, only the
            // target class changes, and the caller's intent is left untouched.
            super.startActivityForResult(Intent(intent).setClassName(this, demoTarget), requestCode, options)
            return
        }
        // Only component-less intents with one of these four actions pass. An explicit intent to
        // any other screen, or an implicit one with another action such as viewing a link, ends in
        // DemoMode.notice and nothing is started.
        if (target == null && (intent.action == Intent.ACTION_CREATE_DOCUMENT ||
                intent.action == Intent.ACTION_OPEN_DOCUMENT ||
                intent.action == Intent.ACTION_CHOOSER ||
                intent.action == Intent.ACTION_SEND)
        ) {
            super.startActivityForResult(intent, requestCode, options)
        } else DemoMode.notice(this)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Running after resume overrides a FLAG_SECURE set during onCreate or onResume, so demo
        // screens can be captured in screenshots.
        if (DemoMode.active) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onContentChanged() {
        super.onContentChanged()
        if (!DemoMode.active) return
        val content = findViewById<ViewGroup>(android.R.id.content) ?: return
        // The tag check stops a second exit control from being added when the content changes
        // again while one is still attached. Both variants below carry the same tag.
        if (content.findViewWithTag<View>("demo-exit") != null) return
        // Un écran dont la racine est un LinearLayout reçoit un bandeau en
        // deuxième position ; les autres reçoivent un bouton de sortie fixe,
        // sans réparenter leur UI.
        val first = content.getChildAt(0) as? LinearLayout
        if (first == null) {
            val density = resources.displayMetrics.density
            // Root insets are null until the view is attached, so the status bar height falls back
            // to 24 dp, which is 72 px at density 3. At that density the button is 132 px tall
            // with a 36 px end margin.
            val top = ViewCompat.getRootWindowInsets(content)
                ?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: (24 * density).toInt()
            content.addView(TextView(this).apply {
                tag = "demo-exit"
                setText(R.string.demo_exit)
                textSize = 14f
                setTextColor(0xFFFF3B4F.toInt())
                setBackgroundColor(0xEE262626.toInt())
                gravity = Gravity.CENTER
                isFocusable = true
                // This padding and the banner's padding are in raw pixels and are not scaled by
                // density.
                setPadding(20, 0, 20, 0)
                setOnClickListener { DemoMode.exit(this@DemoSafeActivity) }
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (44 * density).toInt(),
                Gravity.TOP or Gravity.END).apply {
                topMargin = top
                marginEnd = (12 * density).toInt()
            })
        } else {
            // The banner goes at index min(1, childCount) and spans the full width. That puts it
            // after the first child when there is one, or at index 0 in an empty layout.
            first.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(16, 2, 16, 2)
                setBackgroundColor(0xFF262626.toInt())
                addView(TextView(context).apply {
                    setText(R.string.demo_nvr_banner)
                    textSize = 12f
                    setTextColor(0xFFFFFFFF.toInt())
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(TextView(context).apply {
                    tag = "demo-exit"
                    setText(R.string.demo_exit)
                    textSize = 14f
                    setTextColor(0xFFFF3B4F.toInt())
                    gravity = Gravity.CENTER
                    minHeight = (44 * resources.displayMetrics.density).toInt()
                    isFocusable = true
                    setPadding(12, 0, 12, 0)
                    setOnClickListener { DemoMode.exit(this@DemoSafeActivity) }
                })
            }, min(1, first.childCount), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
}
