/*
 * Receives a VIEW intent for the OAuth return link and, when MaisonOAuthReturn accepts its data,
 * starts MainActivity with the return action and the provider extra. The finally block closes this
 * screen on every path, including early returns and exceptions.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class MaisonOAuthReturnActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            if (intent?.action != Intent.ACTION_VIEW) return
            val provider = intent?.data?.let { MaisonOAuthReturn.parse(it) } ?: return
            startActivity(
                Intent(this, MainActivity::class.java)
                    .setAction(MaisonOAuthReturn.ACTION)
                    .putExtra(MaisonOAuthReturn.EXTRA_PROVIDER, provider),
            )
        } finally {
            finish()
        }
    }
}
