// Stand-in for Hover's OverlayPermission: Settings.canDrawOverlays and the overlay settings intent.
package io.mattcarroll.hover.overlay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object OverlayPermission {
    @JvmStatic
    fun hasRuntimePermissionToDrawOverlay(context: Context) = Settings.canDrawOverlays(context)

    @JvmStatic
    fun createIntentToRequestOverlayPermission(context: Context) =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
}
