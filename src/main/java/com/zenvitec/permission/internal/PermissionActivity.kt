/*
 * Runs a runtime permission request in a separate activity with no transition animation and
 * reports the result over RxBus. Callers start it with the intent from getIntent, which carries
 * the permission names. onCreate requests them, or finishes at once if none were passed; in that
 * case no event is published. onRequestPermissionsResult pairs each name with GRANTED or DENIED,
 * publishes one PermissionCompleteEvent and then finishes.
 */
package com.zenvitec.permission.internal

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.zenvitec.lib.rxbus.RxBus
import com.zenvitec.permission.GrantStatus
import com.zenvitec.permission.PermissionResult
import com.zenvitec.permission.internal.eventbus.PermissionCompleteEvent

/**
 * This activity is for requesting permission.
 */
internal class PermissionActivity : AppCompatActivity() {

    private val requestedPermissions = mutableListOf<String>()

    override fun finish() {
        super.finish()
        // Turning off the animation on both entry and exit keeps the activity from showing a
        // transition.
        overridePendingTransition(0, 0)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(0, 0)

        val permissions = intent.getStringArrayExtra(EXTRA_PERMISSION_LIST)
        if (permissions.isNullOrEmpty()) {
            finish()
        } else {
            requestedPermissions.addAll(permissions.toList())
            // Request code 0 is not checked when the result arrives.
            ActivityCompat.requestPermissions(this, permissions, 0)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Using the shorter length means the loop never indexes past either array. For example, 3
        // names with 3 results give 3 entries. If the request is interrupted, both arrays are
        // empty and the event carries an empty list.
        val minimumSize = minOf(grantResults.size, permissions.size)
        val permissionResultList = ArrayList<PermissionResult>(minimumSize)
        for (i in 0 until minimumSize) {
            // Any code other than PERMISSION_GRANTED, such as PERMISSION_DENIED (-1), maps to
            // DENIED.
            val grantStatus = when (grantResults[i]) {
                PackageManager.PERMISSION_GRANTED -> GrantStatus.GRANTED
                else -> GrantStatus.DENIED
            }
            permissionResultList.add(PermissionResult(permissions[i], grantStatus))
        }

        RxBus.publish(
            PermissionCompleteEvent(permissionResultList)
        )

        finish()
    }

    companion object {

        private const val EXTRA_PERMISSION_LIST = "permission_list"

        fun getIntent(context: Context, permissionList: Array<String>): Intent {
            return Intent(context, PermissionActivity::class.java).apply {
                putExtra(EXTRA_PERMISSION_LIST, permissionList)
                // NEW_TASK lets callers start the activity from a non-activity context such as the
                // application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }
}
