/*
 * Builds the section of per-feature switches for one Frigate camera, with one row per feature
 * holding a title, a status line and a switch. Each change goes to the server through
 * setCameraFeature. The result is applied on the main handler: a failure flips the switch back, a
 * success updates the status line, and a toast reports either outcome.
 */
package com.fenberix.app

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat

/**
 * An enabled value of null means the camera reported no value for that feature, and its row's
 * switch is then disabled.
 */
private data class CameraFeatureControl(
    val title: String,
    val detail: String,
    val feature: String,
    val enabled: Boolean?
)

/**
 * The Frigate camera's switches in its menu: each feature the server reports is turned on or off
 * there, and the switch shows the server's answer. A feature the server doesn't report stays off.
 */
internal fun frigateFeatureSection(activity: MainActivity, api: MultiFrigateApi, camera: NativeCamera, allowed: () -> Boolean): View {
    val ui = ConnectionFormUi(activity)
    /**
     * detail starts empty and is filled by the map below: null gives feature_unavailable, true
     * gives enabled and false gives disabled.
     */
    val controls = listOf(
        CameraFeatureControl(activity.getString(R.string.detection), "", "detect", camera.detectEnabled),
        CameraFeatureControl(activity.getString(R.string.motion_detection), "", "motion", camera.motionEnabled),
        CameraFeatureControl(activity.getString(R.string.recordings), "", "recordings", camera.recordingsEnabled),
        CameraFeatureControl(activity.getString(R.string.snapshots), "", "snapshots", camera.snapshotsEnabled),
        CameraFeatureControl(activity.getString(R.string.audio_detection), "", "audio", camera.audioEnabled),
        CameraFeatureControl(activity.getString(R.string.camera_notifications), "", "notifications", camera.notificationsEnabled),
        CameraFeatureControl(activity.getString(R.string.audio_transcription), "", "audio_transcription", camera.audioTranscriptionEnabled),
    ).map { it.copy(detail = activity.getString(if (it.enabled == null) R.string.feature_unavailable else if (it.enabled) R.string.enabled else R.string.disabled)) }
    return LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(ui.text(activity.getString(R.string.provider_features), 13))
        controls.forEach { control ->
            val detail = ui.text(control.detail, 12)
            // Set while a failed request's switch is flipped back, so that setting isChecked does
            // not re-enter the listener and send a new request.
            var reverting = false
            val switch = SwitchCompat(activity).apply {
                tag = "frigate-feature-${control.feature}"
                contentDescription = control.title
                isChecked = control.enabled == true
                isEnabled = control.enabled != null
                applyAccentTint()
            }
            switch.setOnCheckedChangeListener { _, checked ->
                if (reverting) return@setOnCheckedChangeListener
                if (!allowed()) { switch.isChecked = !checked; return@setOnCheckedChangeListener }
                // Stays disabled until the server answers, so a second change cannot be sent while
                // one is pending.
                switch.isEnabled = false
                api.setCameraFeature("", camera.name, control.feature, checked) { result ->
                    activity.mainHandler.post {
                        switch.isEnabled = true
                        if (result.isFailure) { reverting = true; switch.isChecked = !checked; reverting = false }
                        else detail.text = activity.getString(if (checked) R.string.enabled else R.string.disabled)
                        activity.toast(activity.getString(if (result.isSuccess) R.string.feature_changed else R.string.feature_unavailable))
                    }
                }
            }
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ui.dp(56)
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ui.text(control.title, 15, Palette.text))
                    addView(detail)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(switch)
            })
        }
    }
}
