/*
 * Runs a setup screen either as its host activity's own content or embedded inside another screen,
 * acting as its own Context and LifecycleOwner. start sets its lifecycle to CREATED and then
 * follows the activity through an observer, mirroring start, resume, pause and stop until the
 * activity is destroyed or dispose is called. When embedded, content goes to the render callback
 * instead of the activity, and results and finishing are reported through completed. dispose
 * unregisters launchers and drops callbacks, and after it finish and result callbacks do nothing.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.util.UUID

abstract class ProviderSetupController(
    val activity: AppCompatActivity,
    val embedded: Boolean = false,
    val intent: Intent = activity.intent
) : ContextThemeWrapper(activity, 0), LifecycleOwner {
    companion object {
        const val RESULT_OK: Int = Activity.RESULT_OK
    }

    /**
     * Its state is moved by hand in start, the observer and dispose.
     */
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    val window: Window get() = activity.window
    /**
     * This dispatcher is separate from the activity's; when no callback registered on it handles a
     * back press, the fallback finishes the controller.
     */
    val onBackPressedDispatcher: OnBackPressedDispatcher =
        OnBackPressedDispatcher { finish() }
    val delegate: AppCompatDelegate get() = activity.delegate
    /**
     * The inflater is cloned into this wrapper, so views inflated here use the controller as their
     * context.
     */
    val layoutInflater: LayoutInflater get() = activity.layoutInflater.cloneInContext(this)
    val isDestroyed: Boolean get() = disposed
    val isFinishing: Boolean get() = finishing

    var completed: ((Int) -> Unit)? = null
    var render: ((String, View, String) -> Unit)? = null
    /**
     * Only createLock reads this, and only when embedded, to take the host's locked state.
     */
    var locked: () -> Boolean = { false }
    /**
     * This is false only while navigateBack dispatches, so back callbacks can tell a back
     * navigation from other calls.
     */
    var forward = true
        private set
    var resultCode = Activity.RESULT_CANCELED
        private set
    var gatewayOpenMaison = false
    var gatewaySelection: GatewaySetupSelection? = null

    /**
     * Embedded controllers get a random key, so two instances of the same class register distinct
     * result keys; standalone ones use the class name.
     */
    private val resultKey = if (embedded) UUID.randomUUID().toString() else javaClass.simpleName
    private val launchers = mutableListOf<ActivityResultLauncher<*>>()
    private var launcherIndex = 0
    private var finishing = false
    private var disposed = false
    private var content: View? = null
    /**
     * Each callback is ignored once disposed. The controller's state is raised before the subclass
     * hook on start and resume, and lowered after it on pause and stop.
     */
    private val observer = object : DefaultLifecycleObserver {
        // ON_CREATE is ignored because start has already run onCreate before adding this observer.
        override fun onCreate(owner: LifecycleOwner) = Unit
        override fun onStart(owner: LifecycleOwner) {
            if (!disposed) {
                registry.currentState = Lifecycle.State.STARTED
                this@ProviderSetupController.onStart()
            }
        }
        override fun onResume(owner: LifecycleOwner) {
            if (!disposed) {
                registry.currentState = Lifecycle.State.RESUMED
                this@ProviderSetupController.onResume()
            }
        }
        override fun onPause(owner: LifecycleOwner) {
            if (!disposed) {
                this@ProviderSetupController.onPause()
                registry.currentState = Lifecycle.State.STARTED
            }
        }
        override fun onStop(owner: LifecycleOwner) {
            if (!disposed) {
                this@ProviderSetupController.onStop()
                registry.currentState = Lifecycle.State.CREATED
            }
        }
        // The activity's destruction tears the controller down through dispose.
        override fun onDestroy(owner: LifecycleOwner) = dispose()
    }

    open fun onCreate(savedInstanceState: Bundle?) = Unit
    open fun onSaveInstanceState(outState: Bundle) = Unit
    open fun onStart() = Unit
    open fun onResume() = Unit
    open fun onPause() = Unit
    open fun onStop() = Unit
    open fun onDestroy() = Unit

    fun start(savedInstanceState: Bundle? = null) {
        registry.currentState = Lifecycle.State.CREATED
        onCreate(savedInstanceState)
        // Adding the observer after onCreate makes the registry replay events up to the activity's
        // current state, so a controller started in a resumed activity gets onStart and onResume
        // at once.
        activity.lifecycle.addObserver(observer)
    }

    /**
     * Padding is in dp; at density 2.0, 20 dp becomes 40 px and 28 dp becomes 56 px. With no
     * render set, the view is only stored.
     */
    fun present(title: String, body: View, pageKey: String = title) {
        content = body
        body.setPadding(dp(20), dp(12), dp(20), dp(28))
        render?.invoke(title, body, pageKey)
    }

    open fun setContentView(view: View) {
        content = view
        // Embedded content goes through present with no title, so it gets padded; standalone
        // content is set on the activity unpadded.
        if (embedded) present("", view) else activity.setContentView(view)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewById(id: Int): T? {
        // The content id returns the stored root itself, since embedded content is not inside the
        // activity's content frame.
        if (embedded && id == android.R.id.content) return content as? T
        if (embedded) return content?.findViewById(id)
        return activity.findViewById(id)
    }

    fun runOnUiThread(action: () -> Unit) = activity.runOnUiThread(action)

    fun navigateBack() {
        forward = false
        try {
            // finally restores forward even if a back callback throws.
            onBackPressedDispatcher.onBackPressed()
        } finally {
            forward = true
        }
    }

    /**
     * The code is kept for finish, which hands it to completed when embedded.
     */
    fun setResult(result: Int) {
        resultCode = result
        if (!embedded) activity.setResult(result)
    }

    fun finish() {
        // These guards make finish act at most once and never after dispose, so completed is not
        // invoked twice.
        if (finishing || disposed) return
        finishing = true
        if (embedded) completed?.invoke(resultCode) else activity.finish()
    }

    /**
     * When embedded there is no biometric lock, and the locked state comes from the host.
     * Standalone screens get a BiometricAppLock on the activity with onUnlocked.
     */
    fun createLock(onUnlocked: () -> Unit): ProviderSetupLock =
        if (embedded) ProviderSetupLock(null, locked)
        else ProviderSetupLock(BiometricAppLock(activity, onUnlocked))

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: (O) -> Unit
    ): ActivityResultLauncher<I> {
        // Keys combine resultKey with a running counter, so a standalone controller's second
        // launcher ends in "<class name>-1". Results that arrive after finish or dispose are
        // dropped.
        val launcher = activity.activityResultRegistry.register(
            "provider-setup-$resultKey-${launcherIndex++}",
            contract
        ) { result ->
            if (!disposed && !finishing) callback(result)
        }
        launchers.add(launcher)
        return launcher
    }

    fun dispose() {
        if (disposed) return
        // The observer is removed first so that activity events cannot re-enter during teardown.
        activity.lifecycle.removeObserver(observer)
        // Teardown mirrors the normal order: pause (only if resumed), then stop (only if started),
        // then destroy. `disposed` is set before `onDestroy` runs.
        if (registry.currentState.isAtLeast(Lifecycle.State.RESUMED)) onPause()
        if (registry.currentState.isAtLeast(Lifecycle.State.STARTED)) onStop()
        // Set after the pause and stop hooks, so those still run, but before onDestroy.
        disposed = true
        onDestroy()
        registry.currentState = Lifecycle.State.DESTROYED
        // Each key is released from the activity's registry.
        launchers.forEach(ActivityResultLauncher<*>::unregister)
        launchers.clear()
        // Callbacks and content are dropped so the controller keeps no host lambdas or views.
        render = null
        completed = null
        content = null
    }

    /**
     * The result is truncated, so at density 1.33, 20 dp gives 26 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
