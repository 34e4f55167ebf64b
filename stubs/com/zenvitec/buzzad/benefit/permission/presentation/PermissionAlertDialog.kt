// Stand-in for the ad library's permission dialog: an AlertDialog with the given texts and positive button colour.
package com.zenvitec.buzzad.benefit.permission.presentation

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

class PermissionAlertDialog(
    private val title: String,
    private val message: String,
    private val positiveButtonText: String,
    private val positiveButtonColor: Int,
) {
    interface DialogEventListener {
        fun onPositiveButtonClick()

        fun onNegativeButtonClick()

        fun onCancel()
    }

    fun show(activity: Activity, listener: DialogEventListener) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonText) { _, _ -> listener.onPositiveButtonClick() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onNegativeButtonClick() }
            .setOnCancelListener { listener.onCancel() }
            .show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(positiveButtonColor)
    }
}
