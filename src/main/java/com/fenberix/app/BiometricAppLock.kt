/*
 * Hides the activity behind a full-screen overlay until biometric or device-credential
 * authentication succeeds, with the on/off setting persisted in SharedPreferences. The host must
 * call onForeground and onBackground from its lifecycle. Going to the background locks when the
 * setting is on, and coming back prompts at once. One prompt callback hands each result to the
 * pending completion. The authenticating flag blocks overlapping prompts. Turning the lock on or
 * off also requires authentication.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

/**
 * onUnlocked runs only after unlocking from the lock state, not after changeEnabled.
 */
class BiometricAppLock(
    private val activity: AppCompatActivity,
    private val onUnlocked: () -> Unit
) {
    private val prefs = activity.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
    private val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Busy flag is cleared and the pending callback receives the result once, then is
                // dropped.
                authenticating = false
                completion?.invoke(true)
                completion = null
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                authenticating = false
                // Every error, cancellation included, reports false to the pending callback.
                completion?.invoke(false)
                completion = null
                // No toast when the user cancels the prompt.
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED &&
                    errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    Toast.makeText(activity, errString, Toast.LENGTH_LONG).show()
                }
            }
        })

    /**
     * Reading enabled here works although it is declared later, because it is a getter over prefs,
     * which is initialised above.
     */
    var locked = enabled
        private set
    /**
     * Starts false, so unlock does nothing until onForeground is called.
     */
    private var foreground = false
    private var authenticating = false
    private var overlay: View? = null
    private var completion: ((Boolean) -> Unit)? = null

    val enabled: Boolean get() = prefs.getBoolean(KEY, false)

    /**
     * Checks biometrics only, so enabling needs an enrolled biometric even though authenticate
     * also accepts the device credential.
     */
    fun available(): Boolean = BiometricManager.from(activity).canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.BIOMETRIC_WEAK
    ) == BiometricManager.BIOMETRIC_SUCCESS

    fun changeEnabled(next: Boolean, onComplete: (Boolean) -> Unit) {
        // While locked or prompting, reports the stored value without change.
        if (locked || authenticating) return onComplete(enabled)
        if (next && !available()) {
            Toast.makeText(activity, R.string.biometric_unavailable, Toast.LENGTH_LONG).show()
            return onComplete(enabled)
        }
        authenticate(if (next) R.string.confirm_lock else R.string.confirm_disable) { ok ->
            if (ok) {
                prefs.edit().putBoolean(KEY, next).apply()
                // Enabling while in the foreground does not lock at once: next=true,
                // foreground=true gives locked=false; disabling always unlocks.
                locked = next && !foreground
                protectContent()
                CameraWidgetProvider.redrawAll(activity)
            }
            // Receives the stored value, so a failed prompt reports the setting unchanged.
            onComplete(enabled)
        }
    }

    fun onForeground() {
        foreground = true
        // The overlay goes up before the prompt so content stays hidden while it shows.
        if (locked) {
            protectContent()
            unlock()
        }
    }

    fun onBackground() {
        foreground = false
        if (enabled) {
            locked = true
            protectContent()
        }
    }

    /**
     * Any previous overlay is removed first, so repeated calls never stack overlays; does nothing
     * if the content view is absent.
     */
    fun protectContent() {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
        // The overlay was just removed, so only the real content regains normal accessibility.
        if (!locked) {
            for (child in 0 until content.childCount) {
                content.getChildAt(child).importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            }
            return
        }
        // Hides existing content from accessibility services while locked.
        for (child in 0 until content.childCount) {
            content.getChildAt(child).importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        val lockOverlay = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(24), dp(24), dp(24))
            setBackgroundColor(Color.rgb(9, 9, 10))
            // Clickable and focusable so touches and focus do not reach the views underneath.
            isClickable = true
            isFocusable = true
        }
        lockOverlay.addView(ImageView(activity).apply { setImageResource(R.drawable.fenberix_icon) },
            LinearLayout.LayoutParams(dp(72), dp(72)))
        lockOverlay.addView(TextView(activity).apply {
            text = activity.getString(R.string.locked)
            setTextColor(Color.WHITE)
            textSize = 22f
            gravity = Gravity.CENTER
            setPadding(0, dp(24), 0, dp(24))
        })
        val unlockButton = Button(activity).apply {
            text = activity.getString(R.string.unlock)
            isAllCaps = false
            textSize = 15f
            setTextColor(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(Palette.accent)
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                setColor(Palette.accent)
            }
            setPadding(dp(20), 0, dp(20), 0)
            compoundDrawablePadding = dp(10)
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_unlock_outline, 0, 0, 0)
            // Retries the prompt; ignored while one is already showing or the app is in the
            // background.
            setOnClickListener { unlock() }
        }
        lockOverlay.addView(unlockButton, LinearLayout.LayoutParams(-2, dp(52)))
        overlay = lockOverlay
        content.addView(lockOverlay, ViewGroup.LayoutParams(-1, -1))
        lockOverlay.bringToFront()
    }

    private fun unlock() {
        if (authenticating || !foreground) return
        authenticate(R.string.unlock) { ok ->
            if (ok && foreground) {
                locked = false
                protectContent()
                onUnlocked()
            }
        }
    }

    /**
     * DEVICE_CREDENTIAL lets the screen PIN or pattern succeed; with it allowed, the library
     * forbids a negative button, so none is set.
     */
    private fun authenticate(title: Int, result: (Boolean) -> Unit) {
        authenticating = true
        completion = result
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(title))
            .setSubtitle(activity.getString(R.string.unlock_subtitle))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .build())
    }

    /**
     * Truncates: at density 2.625, dp(24) gives 63.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private companion object {
        const val KEY = "biometricLock"
    }
}
