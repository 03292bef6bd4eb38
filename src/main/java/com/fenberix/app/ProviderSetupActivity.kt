/*
 * Hosts a setup controller full-screen. The subclass builds it, host back presses go to the
 * controller's own dispatcher, it starts with the saved state, and it saves its state before the
 * activity does.
 */
package com.fenberix.app

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

abstract class ProviderSetupActivity : AppCompatActivity() {
    private lateinit var controller: ProviderSetupController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the back callback is added and before start, because both use the
        // lateinit controller.
        controller = createController()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                controller.navigateBack()
            }
        })
        controller.start(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        controller.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    internal abstract fun createController(): ProviderSetupController
}
