/*
 * Shows the user's saved home-gateway accounts (a Home Assistant entry plus any cloud connections)
 * and a chooser for connecting a new provider, inside the embedded provider-setup screen. Accounts
 * are read off the main thread by load(), and the result is posted back through the main-looper
 * handler into snapshot. Every state change ends in renderPage(), which rebuilds the whole view
 * tree. The flags loading and choosing select what it draws. generation is bumped on pause,
 * destroy and each new load, so a result that arrives late is thrown away.
 */
package com.fenberix.app

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * openProvider gets a provider key plus a connection value: null from the chooser,
 * "manage-devices" for the Home Assistant account, or the account id for cloud accounts.
 * loadAccounts runs on a worker thread and can be replaced, for example with a stub in tests.
 */
internal class MaisonGatewayController(
    activity: AppCompatActivity,
    private val openProvider: (provider: String, connection: String?) -> Unit,
    private val loadAccounts: () -> MaisonGatewaySnapshot =
        { loadMaisonGatewayAccounts(activity.applicationContext) },
) : ProviderSetupController(activity, embedded = true) {
    // Worker results are posted here so that snapshot and the views are only changed on the main
    // thread.
    private val handler = Handler(Looper.getMainLooper())

    // Stays null until a load completes, so onResume keeps retrying until one succeeds without
    // being cancelled.
    private var snapshot: MaisonGatewaySnapshot? = null
    private var loading = false
    private var choosing = false
    private var worker: ExecutorService? = null
    private var foreground = false
    // Token for the current load; a posted result applies only if the value it captured still
    // matches this field.
    private var generation = 0

    // Gates loading and every click. Input is ignored while paused, locked, or finishing.
    private fun permitted(): Boolean =
        foreground && !locked() && !isDestroyed && !isFinishing

    override fun onCreate(savedInstanceState: Bundle?) {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back from the provider chooser returns to the account list instead of
                    // closing the screen.
                    if (choosing) {
                        choosing = false
                        renderPage()
                    } else {
                        finish()
                    }
                }
            },
        )
        renderPage()
    }

    override fun onResume() {
        foreground = true
        // The first resume loads. Later resumes only redraw the cached snapshot, so returning from
        // a provider screen does not reload on its own.
        if (snapshot == null) load() else renderPage()
    }

    override fun onPause() {
        foreground = false
        // Bumping the token makes any result already posted from the cancelled worker a no-op.
        // Clearing loading lets the next resume start a fresh load.
        generation += 1
        worker?.shutdownNow()
        worker = null
        loading = false
    }

    override fun onDestroy() {
        generation += 1
        worker?.shutdownNow()
        worker = null
        // Drops any result still queued on the main looper after destruction.
        handler.removeCallbacksAndMessages(null)
    }

    private fun load() {
        if (!permitted() || loading) return
        // Example: if generation is 3, this load captures 4; a pause in between makes generation
        // 5, so the posted result is ignored.
        val target = ++generation
        worker?.shutdownNow()
        loading = true
        // Redraws right away so the progress line runs and the connect button is disabled while
        // reading.
        renderPage()
        val executor = Executors.newSingleThreadExecutor()
        worker = executor
        executor.execute {
            // A failed load marks every provider as unreadable so the page shows the storage error.
            val result = runCatching(loadAccounts).getOrElse {
                MaisonGatewaySnapshot(emptyList(), setOf("ha", "google-home") + CloudMaisonProvider.entries.map { provider -> provider.key })
            }
            // Each executor serves a single load; shutdown lets its thread end once this task
            // returns.
            executor.shutdown()
            handler.post {
                // The token check rejects stale loads; permitted() rejects results that arrive
                // after pause or lock.
                if (target != generation || !permitted()) return@post
                snapshot = result
                loading = false
                worker = null
                renderPage()
            }
        }
    }

    // Builds the content from scratch on each call, so every enabled state and tag reflects the
    // current fields.
    private fun renderPage() {
        if (isDestroyed || isFinishing) return
        val ui = ConnectionFormUi(this, true)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            tag = "maison-gateways"
        }
        content.addView(ui.text(getString(R.string.gateway_intro), 14))
        val progressLine = BackupProgressLine(this, "gateway-progress").apply {
            running = loading
        }
        content.addView(
            progressLine,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(3)).apply {
                topMargin = ui.dp(12)
            },
        )
        if (choosing) {
            // Home Assistant is always offered first; cloud providers are added only when the
            // cloud feature is available.
            val providers = mutableListOf("ha" to "Home Assistant")
            if (CloudMaisonFeature.available) {
                providers += CloudMaisonProvider.entries.map { provider -> provider.key to provider.displayName }
            }
            providers.forEach { (key, label) ->
                val iconKey = if (key == "ha") "home-assistant" else key
                content.addView(
                    ui.navigation(label, haDashboardProviderMark(iconKey)) {
                        // Repeats the enabled check at click time, because a provider whose
                        // storage failed to read must not open.
                        if (!permitted() || snapshot?.errors?.contains(key) == true) return@navigation
                        openProvider(key, null)
                    }.apply {
                        val icon = getChildAt(0) as? ImageView
                        icon?.clearColorFilter()
                        tag = "gateway-connect:$key"
                        // Disabled rows are drawn at half opacity, for example a cloud provider
                        // listed in snapshot errors.
                        isEnabled = permitted() && snapshot?.errors?.contains(key) != true
                        alpha = if (isEnabled) 1f else 0.5f
                    },
                )
            }
        } else {
            content.addView(
                ui.action(getString(R.string.gateway_connect)) {
                    if (!permitted()) return@action
                    choosing = true
                    renderPage()
                }.apply {
                    tag = "gateway-add"
                    isEnabled = permitted() && !loading
                },
            )

            val accounts = snapshot?.accounts.orEmpty()
            // The empty-state text appears only after a load that found no accounts and had no
            // read errors.
            if (!loading && accounts.isEmpty() && snapshot?.errors.orEmpty().isEmpty()) {
                content.addView(
                    ui.text(getString(R.string.gateway_no_accounts), 18, Palette.text).apply {
                        setPadding(0, ui.dp(22), 0, ui.dp(8))
                    },
                )
                content.addView(ui.text(getString(R.string.gateway_empty_hint), 14))
            }

            accounts.forEachIndexed { index, account ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    background = ui.outline()
                    setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(12))
                    // The Home Assistant account has a null id, so the list index keeps its tag
                    // unique.
                    tag = "gateway-account:${account.provider}:${account.id ?: index}"
                }

                val header = LinearLayout(this).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
                header.addView(
                    ImageView(this).apply {
                        setImageResource(
                            haDashboardProviderMark(
                                if (account.provider == "ha") "home-assistant" else account.provider,
                            ),
                        )
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    LinearLayout.LayoutParams(ui.dp(32), ui.dp(32)).apply { marginEnd = ui.dp(12) },
                )
                header.addView(
                    ui.text(account.title, 17, Palette.text),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
                row.addView(header)
                row.addView(
                    ui.text(getString(R.string.gateway_account_saved), 13, Palette.muted).apply {
                        setPadding(0, ui.dp(10), 0, ui.dp(4))
                    },
                )
                // Only cloud connections carry a count (their selected size); the Home Assistant
                // account passes null and shows no count line.
                account.count?.let { count ->
                    row.addView(ui.text(getString(R.string.gateway_saved_count, count), 13))
                }
                row.addView(
                    ui.action(getString(R.string.gateway_manage), false) {
                        if (!permitted()) return@action
                        openProvider(
                            account.provider,
                            if (account.provider == "ha") "manage-devices" else account.id,
                        )
                    }.apply {
                        tag = "gateway-manage:${account.provider}:${account.id ?: index}"
                        isEnabled = permitted()
                    },
                )
                content.addView(
                    row,
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = ui.dp(14)
                    },
                )
            }
        }

        // The storage error and retry appear in both the list and the chooser once loading ends
        // with any failed provider.
        if (!loading && snapshot?.errors.orEmpty().isNotEmpty()) {
            content.addView(
                ui.text(getString(R.string.cloud_maison_storage_error), 14).apply {
                    tag = "gateway-storage-error"
                    setPadding(0, ui.dp(18), 0, 0)
                },
            )
            // Retry goes through load(), so it is ignored while a load is running or the screen is
            // not permitted.
            content.addView(ui.action(getString(R.string.retry), false) { load() }.apply { tag = "gateway-retry" })
        }

        val title = getString(if (choosing) R.string.gateway_connect else R.string.gateway_title)
        // The title and screen key follow the current mode, so the chooser and the list are
        // presented as different pages.
        present(title, content, if (choosing) "gateway-providers" else "gateway-accounts")
        TvRemoteSupport.install(content)
        TvRemoteSupport.linkForm(content)
    }
}

/**
 * Reads each source in its own runCatching, so a Home Assistant failure does not hide cloud
 * accounts, and the reverse. Failures are reported as provider keys in a linked set, which keeps
 * their order and drops duplicates.
 */
internal fun loadMaisonGatewayAccounts(context: Context): MaisonGatewaySnapshot {
    val accounts = mutableListOf<MaisonGatewayAccount>()
    val errors = linkedSetOf<String>()
    runCatching {
        val homeAssistant = HomeAssistantStore(context).load() != null
        // A bridge only counts when it has a direct link with a readable, enabled dashboard.
        val bridgeDashboard = BridgeStore(context).load().any { bridge ->
            bridge.direct != null && bridge.dashboardRead && bridge.dashboardEnabled
        }
        // At most one Home Assistant account is produced, whether it comes from a saved Home
        // Assistant config, a qualifying bridge, or both.
        if (homeAssistant || bridgeDashboard) {
            accounts += MaisonGatewayAccount("ha", null, "Home Assistant", null)
        }
    }.onFailure { errors += "ha" }
    if (CloudMaisonFeature.available) {
        runCatching {
            for (connection in CloudMaisonConnectionStore(context).load()) {
                accounts += MaisonGatewayAccount(
                    connection.provider.key,
                    connection.id,
                    connection.label,
                    connection.selected.size,
                )
            }
        }.onFailure { errors += CloudMaisonProvider.entries.map { provider -> provider.key } }
    }
    return MaisonGatewaySnapshot(accounts, errors)
}
