/*
 * Checks and requests the system permission to draw overlays for Pop. It either launches the
 * settings screen for a result or first shows a PermissionAlertDialog built from a
 * PopOverlayPermissionConfig. Both entry points do nothing when the permission is held or the
 * activity is finishing. On the positive button, settings open through SettingsMonitorManager with
 * an OverlaySettingsMonitor bound to the activity's class and the config's request code, and then
 * the continue listener runs. Dialog shows and clicks are reported to the injected
 * PopEventTracker.
 */
package com.zenvitec.buzzad.benefit.pop.permission

import android.app.Activity
import android.content.Context
import com.zenvitec.buzzad.benefit.core.utils.AppUtils
import com.zenvitec.buzzad.benefit.permission.presentation.PermissionAlertDialog
import com.zenvitec.buzzad.benefit.pop.BuzzAdPop
import com.zenvitec.buzzad.benefit.pop.PopOverlayPermissionConfig
import com.zenvitec.buzzad.benefit.pop.bi.PopEventTracker
import com.zenvitec.buzzad.benefit.pop.bi.PopEventTracker.EventName
import com.zenvitec.buzzad.benefit.pop.bi.PopEventTracker.EventType
import com.zenvitec.lib.buzzsettingsmonitor.OverlaySettingsMonitor
import com.zenvitec.lib.buzzsettingsmonitor.SettingsMonitorManager
import io.mattcarroll.hover.overlay.OverlayPermission
import javax.inject.Inject

/**
 * A use case for providing API for action on Buzzad Pop's overlay permission.
 */
internal class OverlayPermissionUseCase @Inject constructor(
    private val eventTracker: PopEventTracker,
) {

    /**
     * The outcome arrives in the activity's onActivityResult under requestCode; this path shows no
     * dialog and tracks nothing.
     */
    fun requestPermissionIfNeeded(
        activity: Activity,
        requestCode: Int,
    ) {
        if (shouldRequestPermission(activity)) {
            val intent = OverlayPermission.createIntentToRequestOverlayPermission(activity)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    fun requestPermissionWithDialog(
        activity: Activity,
        popOverlayPermissionConfig: PopOverlayPermissionConfig,
    ) {
        if (shouldRequestPermission(activity)) {
            showPermissionDialog(activity, popOverlayPermissionConfig)
        }
    }

    private fun shouldRequestPermission(activity: Activity): Boolean {
        return !OverlayPermissionUseCase.hasPermission(activity) &&
            !activity.isFinishing
    }

    private fun showPermissionDialog(
        activity: Activity,
        config: PopOverlayPermissionConfig,
    ) {
        // Rechecked just before showing, since the dialog is attached to this activity's window.
        if (activity.isFinishing) {
            return
        }
        createPermissionDialog(activity, config)
            .show(activity, object : PermissionAlertDialog.DialogEventListener {
                override fun onPositiveButtonClick() {
                    trackPermissionOk()
                    with(activity) {
                        SettingsMonitorManager().openSettingsActivity(
                            OverlaySettingsMonitor(this, this::class.java, config.requestCode),
                            this,
                            config.settingsIntent,
                        )
                    }
                    // Called right after settings are launched, so BuzzPermissionActivity sets
                    // openedSettings before its onResume can run on return.
                    config.onContinueListener?.onContinue()
                }

                override fun onNegativeButtonClick() {
                    trackPermissionCancel()
                    config.onCancelListener?.onCancel()
                }

                // The dialog's cancel callback is handled exactly like the negative button, with
                // the same event and the same listener.
                override fun onCancel() {
                    trackPermissionCancel()
                    config.onCancelListener?.onCancel()
                }
            })
        trackPermissionDialogShown()
    }

    /**
     * The message resource is a format string filled with the Pop's display name and then the host
     * app's name. The accent color is the BuzzAdPop theme's primary color.
     */
    private fun createPermissionDialog(
        context: Context,
        permissionSettings: PopOverlayPermissionConfig,
    ): PermissionAlertDialog = PermissionAlertDialog(
        context.getString(permissionSettings.title),
        context.getString(
            permissionSettings.message,
            context.getString(permissionSettings.popName),
            AppUtils.getApplicationName(context),
        ),
        context.getString(permissionSettings.messageAllowPermission),
        BuzzAdPop.getInstance().theme.colorPrimary(context),
    )

    private fun trackPermissionDialogShown() {
        eventTracker.trackEvent(
            eventType = EventType.DIALOG_SHOW,
            eventName = EventName.OVERLAY_PERMISSION,
        )
    }

    private fun trackPermissionOk() {
        eventTracker.trackEvent(
            eventType = EventType.DIALOG_CLICK,
            eventName = EventName.OVERLAY_PERMISSION_OK,
        )
    }

    private fun trackPermissionCancel() {
        eventTracker.trackEvent(
            eventType = EventType.DIALOG_CLICK,
            eventName = EventName.OVERLAY_PERMISSION_CANCEL,
        )
    }

    companion object {
        /**
         * Static and exposed to Java as a static method, so callers can check the permission
         * without a tracker instance.
         */
        @JvmStatic
        fun hasPermission(context: Context): Boolean {
            return OverlayPermission.hasRuntimePermissionToDrawOverlay(context)
        }
    }
}
