/*
 * Hosts the overlay permission flow for a Pop unit as an activity with no transition animations,
 * started in its own task. It reports the outcome by publishing PopPermissionCompleteEvent on
 * RxBus and then finishing. If the permission is already held, onCreate finishes at once;
 * otherwise it hands a dialog config with cancel and continue listeners to
 * OverlayPermissionUseCase. Once the user continues to settings, the openedSettings flag makes the
 * next onResume report false. That happens unless onNewIntent first receives the settings
 * monitor's result with this activity's request code; it then reports the event with its default
 * argument.
 */
package com.zenvitec.buzzad.benefit.pop.permission

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zenvitec.buzzad.benefit.pop.PopOverlayPermissionConfig
import com.zenvitec.buzzad.benefit.pop.bi.AttributeMapBuilderImpl
import com.zenvitec.buzzad.benefit.pop.bi.PopEventTracker
import com.zenvitec.buzzad.benefit.pop.eventbus.PopPermissionCompleteEvent
import com.zenvitec.lib.rxbus.RxBus
import io.mattcarroll.hover.overlay.OverlayPermission

internal class BuzzPermissionActivity : AppCompatActivity() {
    /**
     * Set by the dialog's continue listener once settings are opened; onResume reads it to treat a
     * plain return from settings as not granted.
     */
    private var openedSettings = false

    companion object {
        const val KEY_POP_UNIT_ID = "com.zenvitec.buzzad.benefit.pop.permission.KEY_POP_UNIT_ID"
        const val KEY_POP_NAME_RES_ID = "com.zenvitec.buzzad.benefit.pop.permission.KEY_POP_NAME_RES_ID"

        @JvmStatic
        fun getIntent(context: Context, popUnitId: String, popNameResId: Int): Intent = Intent(context, BuzzPermissionActivity::class.java).apply {
            this.putExtra(KEY_POP_UNIT_ID, popUnitId)
            this.putExtra(KEY_POP_NAME_RES_ID, popNameResId)
            this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    override fun finish() {
        super.finish()
        // Passing zero for both resources suppresses the exit animation, as onCreate does for the
        // entry one.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(0, 0)

        if (needsOverlayPermission()) {
            OverlayPermissionUseCase(
                PopEventTracker(
                    intent.getStringExtra(KEY_POP_UNIT_ID).orEmpty(),
                    AttributeMapBuilderImpl(),
                ),
            ).requestPermissionWithDialog(
                this,
                PopOverlayPermissionConfig.Builder(intent.getIntExtra(KEY_POP_NAME_RES_ID, 0))
                    .settingsIntent(OverlayPermission.createIntentToRequestOverlayPermission(this))
                    .setOnCancelListener {
                        RxBus.publish(PopPermissionCompleteEvent(false))
                        finish()
                    }
                    .setOnContinueListener { openedSettings = true }
                    .requestCode(REQUEST_CODE_CHECK_DISPLAY_OVERLAY_PERMISSION)
                    .build(),
            )
        } else {
            // Permission is already granted; nothing to request.
            RxBus.publish(PopPermissionCompleteEvent())
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (hasSettingsResult(intent)) {
            // The onResume that follows must not report this return as not granted.
            openedSettings = false
            RxBus.publish(PopPermissionCompleteEvent())
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate while the flag is still false, so the first resume
        // does nothing.
        if (openedSettings) {
            RxBus.publish(PopPermissionCompleteEvent(false))
            finish()
        }
    }

    private fun needsOverlayPermission(): Boolean {
        return !OverlayPermissionUseCase.hasPermission(applicationContext)
    }

    private fun hasSettingsResult(intent: Intent?) =
        intent?.let {
            // This needs both the monitor's result flag and a matching request code; a null intent
            // or any other request code gives false.
            it.getBooleanExtra("com.zenvitec.lib.buzzsettingsmonitor.SettingsMonitor.KEY_SETTINGS_RESULT", false) &&
                it.getIntExtra("com.zenvitec.lib.buzzsettingsmonitor.SettingsMonitor.KEY_SETTINGS_REQUEST_CODE", 0) == REQUEST_CODE_CHECK_DISPLAY_OVERLAY_PERMISSION
        } ?: false
}

private const val REQUEST_CODE_CHECK_DISPLAY_OVERLAY_PERMISSION = 100
