// Stand-in for the pop library's PopOverlayPermissionConfig: texts, settings intent, listeners and request code of
// the overlay permission dialog.
package com.zenvitec.buzzad.benefit.pop

import android.content.Intent

class PopOverlayPermissionConfig private constructor(builder: Builder) {
    val popName = builder.popName
    val title = R.string.zenvitec_pop_overlay_permission_title
    val message = R.string.zenvitec_pop_overlay_permission_message
    val messageAllowPermission = R.string.zenvitec_pop_overlay_permission_allow
    val settingsIntent = builder.settingsIntent
    val onCancelListener = builder.onCancelListener
    val onContinueListener = builder.onContinueListener
    val requestCode = builder.requestCode

    fun interface OnCancelListener {
        fun onCancel()
    }

    fun interface OnContinueListener {
        fun onContinue()
    }

    class Builder(val popName: Int) {
        var settingsIntent: Intent? = null
        var onCancelListener: OnCancelListener? = null
        var onContinueListener: OnContinueListener? = null
        var requestCode = 0

        fun settingsIntent(settingsIntent: Intent) = apply { this.settingsIntent = settingsIntent }

        fun setOnCancelListener(listener: OnCancelListener) = apply { onCancelListener = listener }

        fun setOnContinueListener(listener: OnContinueListener) = apply { onContinueListener = listener }

        fun requestCode(requestCode: Int) = apply { this.requestCode = requestCode }

        fun build() = PopOverlayPermissionConfig(this)
    }
}
