package com.zenvitec.permission.internal.eventbus

import com.zenvitec.permission.PermissionResult

/**
 * Published on the RxBus by PermissionActivity once the permission request has been answered.
 */
data class PermissionCompleteEvent(
    val permissionResultList: List<PermissionResult>
)
