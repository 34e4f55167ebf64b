package com.zenvitec.permission

/**
 * One requested permission and whether it was granted.
 */
data class PermissionResult(
    val permission: String,
    val grantStatus: GrantStatus
)
