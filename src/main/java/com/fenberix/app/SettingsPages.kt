/*
 * Each public method builds a vertical list of rows and shows it in a sheet; the language page
 * shows a single choice sheet instead. Appearance choices write their key to "fenberix-settings",
 * then dismiss the sheet and recreate the activity. Both update checks report through the local
 * shown helper, which moves to the UI thread, because their results arrive from other threads. The
 * switch helper lets a change be turned back without running the change handler again.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import androidx.core.os.LocaleListCompat
import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * The Settings tab's preference pages: appearance (theme, accent, OLED black, background style, text
 * size, with a preview), app language (per-app locales), the biometric app lock, the update check
 * (public releases, or private ones with a token) and the open-source licences. The release server
 * is api.github.com unless the JVM setting fenberix.updatesApi names another.
 */
internal class SettingsPages(private val activity: MainActivity) {
    /**
     * Holds the keys written here: theme, accent, backgroundStyle, textSize, oledBlack and
     * language.
     */
    private val prefs = activity.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
    private val ui = ConnectionFormUi(activity)

    fun appearance() {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(20)) }
        val sheet = SelectionBottomSheet(activity, activity.getString(R.string.appearance), content)
        // A width of -1 is MATCH_PARENT, so the preview spans the sheet at a fixed 180dp height.
        content.addView(AppearancePreviewView(activity, null), LinearLayout.LayoutParams(-1, ui.dp(180)))
        // The current value is the stored string, or the default when it is missing; color gives
        // each option's swatch, or null for none.
        fun choice(title: Int, key: String, default: String, options: List<Pair<String, Int>>, color: (String) -> Int? = { null }) =
            content.addView(ui.navigation(activity.getString(title), R.drawable.ic_settings_palette) {
                AppearanceChoiceSheet(activity, activity.getString(title), key, prefs.getString(key, default) ?: default,
                    options.map { (value, name) -> AppearanceSheetOption(value, activity.getString(name), color(value)) }) { value ->
                    prefs.edit().putString(key, value).apply()
                    sheet.dismiss()
                    activity.recreate()
                }.show()
            })
        choice(R.string.theme, "theme", "system", listOf("system" to R.string.background_auto, "dark" to R.string.theme_dark, "light" to R.string.theme_light))
        // Only the accent options pass a colour, taken from Appearance.accent for each value.
        choice(R.string.accent_color, "accent", "red", listOf("red" to R.string.accent_red, "blue" to R.string.accent_blue, "green" to R.string.accent_green,
            "violet" to R.string.accent_violet, "ochre" to R.string.accent_ochre, "turquoise" to R.string.accent_turquoise, "copper" to R.string.accent_copper)) { Appearance.accent(it) }
        // The option list follows BackgroundStyle.entries, so adding an entry adds a row.
        choice(R.string.background_style, "backgroundStyle", "automatic", BackgroundStyle.entries.map { it.preference to it.titleRes })
        choice(R.string.text_size, "textSize", "standard", listOf("small" to R.string.size_small, "standard" to R.string.size_standard, "large" to R.string.size_large))
        // The preference key is oledBlack, while appearance-oled is only the view tag.
        content.addView(switch(R.string.background_oled, R.string.oled_dark_only, "appearance-oled", prefs.getBoolean("oledBlack", false)) { value, done ->
            prefs.edit().putBoolean("oledBlack", value).apply()
            // The new value is kept on the switch before the activity is recreated.
            done(value)
            sheet.dismiss()
            activity.recreate()
        })
        sheet.show()
    }

    fun language() {
        // The first application locale, or null when none is set; appLanguageCode turns it into
        // the code matched against appLanguages.
        val current = appLanguageCode(AppCompatDelegate.getApplicationLocales()[0])
        AppearanceChoiceSheet(activity, activity.getString(R.string.language), "language", current,
            appLanguages.map { (code, name) -> AppearanceSheetOption(code, name.ifEmpty { activity.getString(R.string.system_language) }) }) { code ->
            // Saved too for the widgets, which read it before Android 13 (CameraWidgetProvider.views).
            prefs.edit().putString("language", code).apply()
            // An empty code gives an empty LocaleListCompat, which AppCompat takes as following
            // the system locales.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(code))
        }.show()
    }

    /** The biometric lock's switch; BiometricAppLock.changeEnabled asks to authenticate first. */
    fun lock(): View = switch(R.string.biometric_lock, R.string.biometric_detail, "settings-biometric-lock", activity.appLock.enabled) { value, done ->
        activity.appLock.changeEnabled(value, done)
    }

    fun updates() {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(20)) }
        // A missing versionName is compared as 0.0.0.
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "0.0.0"
        content.addView(ui.text("${activity.getString(R.string.app_name)} $version", 14, Palette.text))
        val status = ui.text("", 14, Palette.text).apply { tag = "update-status"; setPadding(0, ui.dp(12), 0, ui.dp(12)) }
        // Hidden until shown is given a link or a fetch action.
        val install = ui.action(activity.getString(R.string.update_install)) {}.apply { tag = "update-install"; visibility = View.GONE }
        val api = System.getProperty("fenberix.updatesApi")?.trimEnd('/')?.plus("/") ?: "https://api.github.com/"
        // Called from worker threads and from the update service's callback, so all view changes
        // run on the UI thread.
        fun shown(text: String, link: String? = null, fetch: (() -> Unit)? = null) = activity.runOnUiThread {
            status.text = text
            // The install button shows only when it has something to do.
            install.visibility = if (link == null && fetch == null) View.GONE else View.VISIBLE
            // When fetch is set it runs and returns Unit, which is not null, so the link is never
            // opened as well. Opening a link with no app to handle it fails quietly.
            install.setOnClickListener { fetch?.invoke() ?: runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) } }
        }
        content.addView(ui.navigation(activity.getString(R.string.updates_heading), R.drawable.ic_refresh) {
            status.text = activity.getString(R.string.update_progress)
            // The download link is passed only when the result says an update is available.
            AppUpdateService(OkHttpClient()).check(version) { result ->
                result.onSuccess { shown(it.message, it.downloadUrl.takeIf { _ -> it.available }) }
                    .onFailure { shown(activity.getString(R.string.update_failed)) }
            }
        }.apply { tag = "update-check" })
        content.addView(status)
        content.addView(install)
        content.addView(ui.text(activity.getString(R.string.update_private_help)))
        val token = ui.field(content, activity.getString(R.string.update_private_title), activity.getString(R.string.update_private_token), "", true, "update-private-token")
        content.addView(ui.action(activity.getString(R.string.update_private_save)) {
            val value = token.text.toString().trim()
            // An invalid token shows a message and nothing is sent.
            if (!validUpdateToken(value)) return@action shown(activity.getString(R.string.update_private_invalid))
            status.text = activity.getString(R.string.update_progress)
            // The network request runs off the UI thread.
            Thread {
                runCatching { PrivateUpdates(OkHttpClient(), api.toHttpUrl()).latest(value) }
                    .onSuccess { found ->
                        if (found != null && compareVersions(found.version, version) > 0) shown("${activity.getString(R.string.update_available)} ${found.version}") {
                            // The private release's APK, checked against its digest, goes to the system installer.
                            status.text = activity.getString(R.string.update_progress)
                            // The download starts only when the install button is pressed, on its
                            // own thread.
                            Thread {
                                runCatching {
                                    // Named by version inside cacheDir/updates, which is created
                                    // if needed, so the FileProvider can serve it.
                                    val apk = File(activity.cacheDir, "updates/Fenberix-${found.version}.apk").apply { parentFile?.mkdirs() }
                                    PrivateUpdates(OkHttpClient(), api.toHttpUrl()).download(found, value, apk)
                                    // The content URI uses the packageName.fileprovider authority,
                                    // and the read grant lets the installer open the file.
                                    activity.startActivity(Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        .setDataAndType(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk), "application/vnd.android.package-archive"))
                                }.onFailure { shown(activity.getString(if (it is UpdateAccessDenied) R.string.update_private_denied else R.string.update_failed)) }
                            }.start()
                        }
                        else shown(activity.getString(R.string.update_private_connected))
                    }
                    .onFailure { shown(activity.getString(if (it is UpdateAccessDenied) R.string.update_private_denied else R.string.update_failed)) }
            }.start()
        }.apply { tag = "update-private-save" })
        SelectionBottomSheet(activity, activity.getString(R.string.updates), content).show()
    }

    /** The notices bundled under assets/licenses; one with a source kit offers to share it. */
    fun licenses() {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(20)) }
        // A null asset list gives no rows, and the file names are sorted so the order is fixed.
        activity.assets.list("licenses").orEmpty().sorted().forEach { file ->
            val title = licenseNoticeTitle(file) ?: file
            content.addView(ui.navigation(title, R.drawable.ic_info) {
                // The notice is read whole, as UTF-8, only when its row is tapped.
                val notice = activity.assets.open("licenses/$file").use { it.readBytes().toString(Charsets.UTF_8) }
                LicenseNoticeSheet(activity, title, notice, LicenseSourceSharing.action(activity, file)).show()
            })
        }
        SelectionBottomSheet(activity, activity.getString(R.string.settings_licenses), content).show()
    }

    /** A switch row; [changed] gets the new value and reports the value that stands. */
    private fun switch(title: Int, detail: Int, tag: String, checked: Boolean, changed: (Boolean, (Boolean) -> Unit) -> Unit): View {
        val switch = SwitchCompat(activity).apply { this.tag = tag; contentDescription = activity.getString(title); isChecked = checked; applyAccentTint() }
        // Setting isChecked from code runs the listener again. While reverting is true the
        // listener does nothing, so calling done(false) after a failed lock authentication turns
        // the switch back off without calling changeEnabled(false).
        var reverting = false
        switch.setOnCheckedChangeListener { _, value ->
            if (!reverting) changed(value) { stands -> reverting = true; switch.isChecked = stands; reverting = false }
        }
        return LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ui.dp(56)
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(ui.text(activity.getString(title), 15, Palette.text))
                addView(ui.text(activity.getString(detail), 12))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(switch)
        }
    }
}
